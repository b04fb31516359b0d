/*
 * Holds a membership's role, status, join times and reconnect counters; every field defaults to
 * null.
 */
package it.brasario.app.backend

data class CommunicationMembership(
    val role: String? = null,
    val status: String? = null,
    val firstJoinedAt: Long? = null,
    val lastJoinedAt: Long? = null,
    val reconnectCount: Int? = null,
    val reconnected: Boolean? = null,
)
