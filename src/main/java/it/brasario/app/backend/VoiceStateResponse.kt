/*
 * Wraps a voice-state reply: ok defaults to false, with optional VoiceStateData, ApiError and
 * request id.
 */
package it.brasario.app.backend

data class VoiceStateResponse(
    val ok: Boolean = false,
    val data: VoiceStateData? = null,
    val error: ApiError? = null,
    val requestId: String? = null,
)
