/*
 * Wraps the single required join code string used to join a communication session.
 */
package it.brasario.app.backend

data class JoinCommunicationSessionRequest(
    val joinCode: String
)
