/*
 * Holds courtesy flags and counts, every field nullable and defaulting to null, so absent values
 * read as null.
 */
package it.brasario.app.backend

data class CommunicationCourtesy(
    val required: Boolean? = null,
    val granted: Boolean? = null,
    val alreadyGranted: Boolean? = null,
    val usedCount: Int? = null,
    val remaining: Int? = null
)
