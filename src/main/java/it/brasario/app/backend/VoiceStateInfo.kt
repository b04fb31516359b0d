/*
 * Carries voice status details: status, action and reason strings, billing and group-open flags,
 * and two Long second counts, all nullable.
 */
package it.brasario.app.backend

data class VoiceStateInfo(
    val status: String? = null,
    val action: String? = null,
    val billingActive: Boolean? = null,
    val reason: String? = null,
    val aloneSeconds: Long? = null,
    val secondsUntilLeave: Long? = null,
    val groupRemainsOpen: Boolean? = null,
)
