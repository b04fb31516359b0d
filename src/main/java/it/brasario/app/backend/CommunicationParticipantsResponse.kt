/*
 * Carries a participants reply: an ok flag plus optional data, error and request id.
 */
package it.brasario.app.backend

data class CommunicationParticipantsResponse(
    val ok: Boolean = false,
    val data: CommunicationParticipantsData? = null,
    val error: ApiError? = null,
    val requestId: String? = null
)
