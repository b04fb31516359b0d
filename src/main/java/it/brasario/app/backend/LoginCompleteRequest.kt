/*
 * Bundles the challenge id, installation id, key fingerprint and signature for completing login;
 * only appVersion may be null.
 */
package it.brasario.app.backend

data class LoginCompleteRequest(
    val challengeId: String,
    val installationId: String,
    val keyFingerprintSha256: String,
    val appVersion: String?,
    val signatureB64Url: String
)
