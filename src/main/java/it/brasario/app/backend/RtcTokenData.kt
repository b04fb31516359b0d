/*
 * Holds an RTC token reply's payload; fields default to null, so keys absent from the JSON stay
 * null.
 */
package it.brasario.app.backend

/**
 * With every parameter defaulted, Kotlin also emits a no-argument constructor, which Gson can
 * call.
 */
data class RtcTokenData(
    val provider: String? = null,
    val appId: String? = null,
    val channelType: String? = null,
    val pairId: String? = null,
    val pairRole: String? = null,
    val sessionId: String? = null,
    val channelName: String? = null,
    val userAccount: String? = null,
    val token: String? = null,
    val tokenVersion: String? = null,
    val tokenIssuedAt: Long? = null,
    val tokenExpiresAt: Long? = null,
    val tokenTtlSeconds: Long? = null,
    val tokenTtlConfiguredSeconds: Long? = null,
    val sessionExpiresAt: Long? = null,
    val usageRemainingSeconds: Long? = null,
    val expiredSubscriptionContinuation: Boolean? = null,
    val permissions: RtcPermissions? = null,
)
