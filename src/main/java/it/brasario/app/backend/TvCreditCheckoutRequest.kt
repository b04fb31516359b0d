/*
 * Checkout request naming a product code and an order id, both required with no defaults.
 */
package it.brasario.app.backend

data class TvCreditCheckoutRequest(
    val productCode: String,
    val orderId: String
)
