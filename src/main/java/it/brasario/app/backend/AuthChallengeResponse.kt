/*
 * Pairs an ok flag with optional challenge data, error and requestId; ok defaults to false, the
 * rest to null.
 */
package it.brasario.app.backend

data class AuthChallengeResponse(
    val ok: Boolean = false,
    val data: AuthChallengeData? = null,
    val error: ApiError? = null,
    val requestId: String? = null
)
