/*
 * Holds a space membership's role, status, join and update times, each defaulting to null.
 */
package it.brasario.app.backend

data class CommunicationSpaceMembership(
    val role: String? = null,
    val status: String? = null,
    val joinedAt: Long? = null,
    val updatedAt: Long? = null
)
