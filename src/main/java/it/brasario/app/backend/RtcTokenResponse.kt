/*
 * Envelope for a token call; ok defaults to false when absent.
 */
package it.brasario.app.backend

data class RtcTokenResponse(
    val ok: Boolean = false,
    val data: RtcTokenData? = null,
    val error: ApiError? = null,
    val requestId: String? = null,
)
