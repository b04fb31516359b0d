/*
 * Holds the session id, the private pair and the replay flag; each is nullable and defaults to
 * null.
 */
package it.brasario.app.backend

data class PrivatePairData(
    val sessionId: String? = null,
    val pair: CommunicationPrivatePair? = null,
    val idempotentReplay: Boolean? = null
)
