/*
 * Friend info reply with an ok flag and optional summary data, defaulting to false and null.
 */
package it.brasario.app.backend

data class TvFriendInfoResponse(
    val ok: Boolean = false,
    val data: TvFriendInfo? = null
)
