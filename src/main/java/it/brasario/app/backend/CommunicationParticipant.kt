/*
 * Describes one participant's identity, device, role, status, join and seen times, reconnect and
 * connected-seconds totals, and presence; every field defaults to null.
 */
package it.brasario.app.backend

data class CommunicationParticipant(
    val userId: String? = null,
    val displayName: String? = null,
    val deviceId: String? = null,
    val role: String? = null,
    val status: String? = null,
    val firstJoinedAt: Long? = null,
    val lastJoinedAt: Long? = null,
    val lastSeenAt: Long? = null,
    val reconnectCount: Int? = null,
    val connectedSeconds: Long? = null,
    val presence: ParticipantPresence? = null,
)
