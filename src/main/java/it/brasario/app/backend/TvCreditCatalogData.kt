/*
 * Wraps a list of TvCreditProduct items, empty by default.
 */
package it.brasario.app.backend

data class TvCreditCatalogData(
    val products: List<TvCreditProduct> = emptyList()
)
