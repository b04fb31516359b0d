/*
 * Groups the user, device and session, each nullable and null when omitted.
 */
package it.brasario.app.backend

data class AuthCompleteData(
    val user: BrasaRioUser? = null,
    val device: BrasaRioDevice? = null,
    val session: BrasaRioSession? = null
)
