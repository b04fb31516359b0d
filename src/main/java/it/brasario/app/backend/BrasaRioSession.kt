/*
 * Holds a session's id, access and refresh tokens and their expiry times, all optional.
 */
package it.brasario.app.backend

data class BrasaRioSession(
    val id: String? = null,
    val accessToken: String? = null,
    val accessTokenExpiresAt: Long? = null,
    val refreshToken: String? = null,
    val refreshTokenExpiresAt: Long? = null
)
