/*
 * One credit product, where price is stored as whole cents and each field defaults to empty, zero
 * or false.
 */
package it.brasario.app.backend

data class TvCreditProduct(
    val code: String = "",
    val name: String = "",
    val tier: String = "",
    val priceCents: Int = 0,
    val seconds: Long = 0L,
    val purchasable: Boolean = false
)
