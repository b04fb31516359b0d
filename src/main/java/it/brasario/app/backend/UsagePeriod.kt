/*
 * Describes a usage period by id, kind, status and start and end Long values, all nullable.
 */
package it.brasario.app.backend

data class UsagePeriod(
    val id: String? = null,
    val kind: String? = null,
    val status: String? = null,
    val startAt: Long? = null,
    val endAt: Long? = null,
)
