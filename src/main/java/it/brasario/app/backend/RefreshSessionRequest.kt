/*
 * Carries the session id and refresh token, both required non-null strings, for refreshing a
 * session.
 */
package it.brasario.app.backend

data class RefreshSessionRequest(
    val sessionId: String,
    val refreshToken: String
)
