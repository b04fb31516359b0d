/*
 * Pairs an optional session id with optional VoiceStateInfo; both default to null, so either may
 * be absent.
 */
package it.brasario.app.backend

data class VoiceStateData(
    val sessionId: String? = null,
    val voice: VoiceStateInfo? = null,
)
