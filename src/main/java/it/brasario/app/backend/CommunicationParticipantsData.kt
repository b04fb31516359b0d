/*
 * Groups an optional space, session and presence window with a participant list that defaults to
 * empty, never null.
 */
package it.brasario.app.backend

data class CommunicationParticipantsData(
    val space: CommunicationSpace? = null,
    val session: CommunicationSession? = null,
    val presenceOnlineWindowSeconds: Int? = null,
    val participants: List<CommunicationParticipant> = emptyList(),
)
