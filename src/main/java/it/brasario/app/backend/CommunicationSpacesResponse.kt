/*
 * Response envelope in which ok defaults to false, while data, error and request id default to
 * null.
 */
package it.brasario.app.backend

data class CommunicationSpacesResponse(
    val ok: Boolean = false,
    val data: CommunicationSpacesData? = null,
    val error: ApiError? = null,
    val requestId: String? = null
)
