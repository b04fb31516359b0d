/*
 * Friend summary with a code, link, counts, gift-second totals and recent rewards, where each
 * field defaults to empty or zero so a partial value still builds.
 */
package it.brasario.app.backend

data class TvFriendInfo(
    val code: String = "",
    val link: String = "",
    val friends: Int = 0,
    val totalGiftSeconds: Long = 0L,
    val remainingGiftSeconds: Long = 0L,
    val downloadStarts: Int = 0,
    val buyers: Int = 0,
    val recentRewards: List<TvFriendReward> = emptyList()
)
