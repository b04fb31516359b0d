/*
 * Holds a success flag, an optional error and a request id; ok defaults to false, so an absent
 * flag reads as failure.
 */
package it.brasario.app.backend

data class GenericActionResponse(
    val ok: Boolean = false,
    val error: ApiError? = null,
    val requestId: String? = null
)
