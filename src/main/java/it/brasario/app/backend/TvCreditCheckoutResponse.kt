/*
 * Checkout reply with an ok flag and optional checkout data, defaulting to false and null.
 */
package it.brasario.app.backend

data class TvCreditCheckoutResponse(
    val ok: Boolean = false,
    val data: TvCreditCheckoutData? = null
)
