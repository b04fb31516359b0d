/*
 * Usage counters default to null, so a missing value stays distinct from zero.
 */
package it.brasario.app.backend

data class UsageCounters(
    val usedSeconds: Long? = null,
    val allowanceSeconds: Long? = null,
    val remainingSeconds: Long? = null,
    val exhausted: Boolean? = null,
    val activeLogicalSessions: Int? = null,
)
