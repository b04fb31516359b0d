/*
 * Carries a communication reply: ok defaults to false; data, error and request id are optional.
 */
package it.brasario.app.backend

data class CommunicationResponse(
    val ok: Boolean = false,
    val data: CommunicationData? = null,
    val error: ApiError? = null,
    val requestId: String? = null
)
