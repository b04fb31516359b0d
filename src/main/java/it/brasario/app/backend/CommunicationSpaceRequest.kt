/*
 * Carries kind, name and client request id, none nullable or defaulted, so all three must be
 * supplied.
 */
package it.brasario.app.backend

data class CommunicationSpaceRequest(
    val kind: String,
    val name: String,
    val clientRequestId: String
)
