/*
 * Holds a user's id, display name, status and support code, all optional.
 */
package it.brasario.app.backend

data class BrasaRioUser(
    val id: String? = null,
    val displayName: String? = null,
    val status: String? = null,
    val supportCode: String? = null
)
