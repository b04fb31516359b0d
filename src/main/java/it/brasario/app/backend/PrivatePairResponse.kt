/*
 * Wraps private pair data with an optional error and request id; ok defaults to false when absent.
 */
package it.brasario.app.backend

data class PrivatePairResponse(
    val ok: Boolean = false,
    val data: PrivatePairData? = null,
    val error: ApiError? = null,
    val requestId: String? = null
)
