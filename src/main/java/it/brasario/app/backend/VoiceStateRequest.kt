/*
 * Carries one required event string; unlike the other types here, its field has no default, so it
 * must always be given.
 */
package it.brasario.app.backend

data class VoiceStateRequest(
    val event: String,
)
