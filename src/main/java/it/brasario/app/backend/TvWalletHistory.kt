/*
 * Groups wallet lots with gift-second totals, and every field defaults to empty or zero.
 */
package it.brasario.app.backend

data class TvWalletHistory(
    val lots: List<TvWalletLot> = emptyList(),
    val totalGiftSeconds: Long = 0L,
    val remainingGiftSeconds: Long = 0L,
)
