package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import java.util.Date

data class IssueProductAccessEntitlement(
    val productTag: String,

    /** First and last issue date of the entitled ranges.
     *  Null stands for eternal access.
     *  [[<-->], [<-->]] */
    val ranges: List<List<Date>>?
) {
    val hasAccessToAllIssues get() = ranges == null

    /**
     * Both ends of a range are inclusive, and each range must hold at least two dates. A null date
     * gives false unless ranges is null.
     */
    fun rangesCoverDate(date: Date?): Boolean = hasAccessToAllIssues || (date?.let { date ->
        ranges?.any { range ->
            (range[0].time <= date.time && range[1].time >= date.time)
        }
    } ?: run {
        Log.warn { "Date is null, cannot check whether the ranges cover it" }
        false
    }) ?: false
}
