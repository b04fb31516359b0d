/*
 * Reports whether a participant is online and the seconds since they were last seen; both default
 * to null when unknown.
 */
package it.brasario.app.backend

data class ParticipantPresence(
    val online: Boolean? = null,
    val secondsSinceLastSeen: Long? = null
)
