package fi.selbenix.maggio.library.news

import fi.selbenix.editions.internal.util.LocaleContext
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Formats article dates for the feed: the time alone for today's articles, the date and time for
 * older ones, in 24-hour or 12-hour form as the device is set.
 */
class DateFormatter(
    private val use24Hour: Boolean,
    private val context: LocaleContext? = null,
    private val now: () -> Date = { Date() },
) {
    private val locale: Locale
        get() = context?.locale ?: Locale.getDefault()

    fun getFormattedDate(date: Date?): String? {
        date ?: return null
        val time = SimpleDateFormat(if (use24Hour) "HH:mm" else "h:mm a", locale).format(date)
        if (isSameDay(date, now())) {
            return time
        }
        val day = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date)
        return "$day $time"
    }

    private fun isSameDay(first: Date, second: Date): Boolean {
        val a = Calendar.getInstance().apply { time = first }
        val b = Calendar.getInstance().apply { time = second }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}
