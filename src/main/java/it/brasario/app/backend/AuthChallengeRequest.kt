/*
 * Requires purpose, installationId and keyFingerprintSha256 at construction, since none is
 * nullable or defaulted.
 */
package it.brasario.app.backend

data class AuthChallengeRequest(
    val purpose: String,
    val installationId: String,
    val keyFingerprintSha256: String
)
