/*
 * Pairs a server time with a space list; the list defaults to empty rather than null.
 */
package it.brasario.app.backend

data class CommunicationSpacesData(
    val serverNow: Long? = null,
    val spaces: List<CommunicationSpace> = emptyList()
)
