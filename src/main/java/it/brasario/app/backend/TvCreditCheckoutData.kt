/*
 * Holds an optional checkout URL, which is null unless one is given.
 */
package it.brasario.app.backend

data class TvCreditCheckoutData(
    val checkoutUrl: String? = null
)
