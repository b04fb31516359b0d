/*
 * Describes one space by identity, ownership and timestamps, and nests its membership and session;
 * every field is nullable and defaults to null.
 */
package it.brasario.app.backend

data class CommunicationSpace(
    val id: String? = null,
    val kind: String? = null,
    val name: String? = null,
    val publicCode: String? = null,
    val status: String? = null,
    val ownerUserId: String? = null,
    val isOwner: Boolean? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val membership: CommunicationSpaceMembership? = null,
    val session: CommunicationSession? = null
)
