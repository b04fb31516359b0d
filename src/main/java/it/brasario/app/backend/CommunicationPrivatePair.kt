/*
 * Describes one private pair in a session, linking pilot and passenger users with status, room,
 * role and timestamps.
 */
package it.brasario.app.backend

/**
 * Every field defaults to null, so it can be built with no arguments.
 */
data class CommunicationPrivatePair(
    val id: String? = null,
    val sessionId: String? = null,
    val status: String? = null,
    val rtcRoomName: String? = null,
    val pairRole: String? = null,
    val pilotUserId: String? = null,
    val passengerUserId: String? = null,
    val createdByUserId: String? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val closedAt: Long? = null,
    val closeReason: String? = null
)
