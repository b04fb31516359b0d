/*
 * Pairs an ok flag with optional completion data, error and requestId; ok stays false unless set.
 */
package it.brasario.app.backend

data class AuthCompleteResponse(
    val ok: Boolean = false,
    val data: AuthCompleteData? = null,
    val error: ApiError? = null,
    val requestId: String? = null
)
