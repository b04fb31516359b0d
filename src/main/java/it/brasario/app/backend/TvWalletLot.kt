/*
 * One credited lot with its seconds credited and remaining, tier, status, creation time and gift
 * flag.
 */
package it.brasario.app.backend

data class TvWalletLot(
    val productCode: String = "",
    val tier: String = "",
    val creditedSeconds: Long = 0L,
    val remainingSeconds: Long = 0L,
    val status: String = "",
    val createdAt: Long = 0L,
    val isGift: Boolean = false,
)
