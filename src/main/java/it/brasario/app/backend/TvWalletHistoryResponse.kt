/*
 * Wraps wallet history with an ok flag, and data defaults to null.
 */
package it.brasario.app.backend

data class TvWalletHistoryResponse(
    val ok: Boolean = false,
    val data: TvWalletHistory? = null,
)
