/*
 * Wraps a usage reply: an ok flag that defaults to false, optional UsageData or ApiError, and a
 * request id.
 */
package it.brasario.app.backend

data class UsageResponse(
    val ok: Boolean = false,
    val data: UsageData? = null,
    val error: ApiError? = null,
    val requestId: String? = null,
)
