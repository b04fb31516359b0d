/*
 * Holds four nullable permission flags, each defaulting to null rather than false.
 */
package it.brasario.app.backend

data class RtcPermissions(
    val joinChannel: Boolean? = null,
    val publishAudio: Boolean? = null,
    val publishVideo: Boolean? = null,
    val publishData: Boolean? = null
)
