/*
 * Groups the fields for completing registration against a challenge; only appVersion and
 * friendInstallTicket may be null, and only friendInstallTicket has a default.
 */
package it.brasario.app.backend

data class RegisterCompleteRequest(
    val challengeId: String,
    val installationId: String,
    val keyFingerprintSha256: String,
    val displayName: String,
    val platform: String,
    val appVersion: String?,
    val publicKeyX963B64Url: String,
    val signatureB64Url: String,
    val friendInstallTicket: String? = null
)
