package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.CatalogEntry
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object CatalogEntryUtils {

    /**
     * Keeps the issues of other products as they are, and an issue of [publishDateProductTags]
     * only when it is published on the day of [now] in [timeZone] (a time zone id, e.g.
     * "America/New_York"). Order is kept.
     */
    @JvmStatic
    fun filterIssuesByTagOrDate(
        issues: List<CatalogEntry>,
        publishDateProductTags: Array<String>,
        timeZone: String,
        now: Date,
    ): List<CatalogEntry> {
        val zone = TimeZone.getTimeZone(timeZone)
        val today = dayOf(now, zone)
        return issues.filter { issue ->
            issue.productTag !in publishDateProductTags || issue.publishDate?.let { dayOf(it, zone) } == today
        }
    }

    private fun dayOf(date: Date, zone: TimeZone): Triple<Int, Int, Int> {
        val calendar = Calendar.getInstance(zone).apply { time = date }
        return Triple(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }
}
