/*
 * Wraps an optional refreshed session, which defaults to null when none is present.
 */
package it.brasario.app.backend

data class RefreshSessionData(
    val session: BrasaRioSession? = null
)
