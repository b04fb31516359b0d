/*
 * Carries the fields of an auth challenge, each nullable and defaulting to null, with expiresAt
 * held as a Long.
 */
package it.brasario.app.backend

data class AuthChallengeData(
    val challengeId: String? = null,
    val purpose: String? = null,
    val nonce: String? = null,
    val expiresAt: Long? = null,
    val signingPayload: String? = null
)
