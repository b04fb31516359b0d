/*
 * Friend claim reply with an ok flag and an optional error, defaulting to false and null.
 */
package it.brasario.app.backend

data class TvFriendClaimResponse(
    val ok: Boolean = false,
    val error: ApiError? = null
)
