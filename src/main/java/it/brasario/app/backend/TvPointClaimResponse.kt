/*
 * A claim result where ok defaults to false and error to null.
 */
package it.brasario.app.backend

data class TvPointClaimResponse(
    val ok: Boolean = false,
    val error: ApiError? = null,
)
