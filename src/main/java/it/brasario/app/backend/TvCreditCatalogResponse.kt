/*
 * Catalog reply holding an ok flag and optional catalog data, defaulting to false and null.
 */
package it.brasario.app.backend

data class TvCreditCatalogResponse(
    val ok: Boolean = false,
    val data: TvCreditCatalogData? = null
)
