/*
 * Device record whose fields all default to null when absent.
 */
package it.brasario.app.backend

data class BrasaRioDevice(
    val id: String? = null,
    val installationId: String? = null,
    val platform: String? = null,
    val appVersion: String? = null
)
