package it.brasario.app.backend

/**
 * The install ticket, sent as {"ticket": ...} like TvInstallAttribution does.
 */
data class TvPointClaimRequest(
    val ticket: String
)
