/*
 * Holds one usage report: support and plan codes, a period, counters, current tier and accounting
 * mode, each defaulting to null.
 */
package it.brasario.app.backend

data class UsageData(
    val supportCode: String? = null,
    val planCode: String? = null,
    val period: UsagePeriod? = null,
    val usage: UsageCounters? = null,
    val currentTier: String? = null,
    val accountingMode: String? = null,
)
