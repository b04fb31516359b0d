/*
 * Bundles an optional space, session, membership, courtesy and replay flag; each field defaults to
 * null.
 */
package it.brasario.app.backend

data class CommunicationData(
    val space: CommunicationSpace? = null,
    val session: CommunicationSession? = null,
    val membership: CommunicationMembership? = null,
    val courtesy: CommunicationCourtesy? = null,
    val idempotentReplay: Boolean? = null,
)
