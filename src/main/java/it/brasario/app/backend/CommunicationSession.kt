/*
 * Describes a communication session with its status, join code, room name, participant limit and
 * count, start and expiry times, creator and membership.
 */
package it.brasario.app.backend

data class CommunicationSession(
    val id: String? = null,
    val status: String? = null,
    val joinCode: String? = null,
    val rtcRoomName: String? = null,
    val participantLimit: Int? = null,
    val activeParticipants: Int? = null,
    val startedAt: Long? = null,
    val expiresAt: Long? = null,
    val createdByUserId: String? = null,
    val membership: CommunicationSessionMembership? = null
)
