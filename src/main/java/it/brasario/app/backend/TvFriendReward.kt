/*
 * Carries a reward's gift seconds, product, time and status, which defaults to "earned".
 */
package it.brasario.app.backend

data class TvFriendReward(
    val giftSeconds: Long = 0L,
    val product: String = "",
    val at: Long = 0L,
    val status: String = "earned",
)
