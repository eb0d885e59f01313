package fi.selbenix.common.appconfig

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The date formats of the books services. Each call makes a new formatter (SimpleDateFormat is
 * not thread safe); all use UTC where the text has no zone.
 */
object DateFormatFactory {
    /** 2024-05-01T12:00:00.000Z */
    @JvmStatic
    fun millisecondsWithZDateFormat(): DateFormat = utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /** 2024-05-01T12:00:00Z or 2024-05-01T12:00:00+03:00 */
    @JvmStatic
    fun booksJsonDateFormat(): DateFormat = utc("yyyy-MM-dd'T'HH:mm:ssXXX")

    /** 2024-05-01T12:00:00.000+03:00 */
    @JvmStatic
    fun readingListDateFormat(): DateFormat = utc("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")

    /** 2024-05-01T12:00:00 */
    @JvmStatic
    fun readingListFallbackDateFormat(): DateFormat = utc("yyyy-MM-dd'T'HH:mm:ss")

    private fun utc(pattern: String): DateFormat =
        SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }
}
