/*
 * Carries the passenger user id and a client request id for creating a private pair; both are
 * required strings.
 */
package it.brasario.app.backend

data class CreatePrivatePairRequest(
    val passengerUserId: String,
    val clientRequestId: String
)
