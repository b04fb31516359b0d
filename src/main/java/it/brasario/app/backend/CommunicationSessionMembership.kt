/*
 * Holds a session membership's role, status and last-seen time, each nullable and defaulting to
 * null.
 */
package it.brasario.app.backend

data class CommunicationSessionMembership(
    val role: String? = null,
    val status: String? = null,
    val lastSeenAt: Long? = null
)
