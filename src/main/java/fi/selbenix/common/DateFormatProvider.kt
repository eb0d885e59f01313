package fi.selbenix.common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Parsing and formatting of the ISO 8601 / RFC 3339 dates the servers send. A new formatter is
 * made for each call, as SimpleDateFormat is not thread safe.
 */
object DateFormatProvider {
    private val patternsWithTimeZone = listOf(
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
    )

    private val patternsWithoutTimeZone = listOf(
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd",
    )

    /** A date with a zone designator ("Z" or an offset); null when it does not parse. */
    @JvmStatic
    fun parseWithTimeZone(string: String?): Date? = parse(string, patternsWithTimeZone)

    /** A date without a zone designator, read as UTC; null when it does not parse. */
    @JvmStatic
    fun parseWithoutTimeZone(string: String?): Date? = parse(string, patternsWithoutTimeZone)

    /** An RFC 3339 date, with or without fractional seconds. */
    @JvmStatic
    fun parseRFC3339(string: String?): Date? = parseWithTimeZone(string)

    /** RFC 3339 in UTC with milliseconds, e.g. 2024-05-01T12:00:00.000Z; null for null. */
    @JvmStatic
    fun formatRFC3339(date: Date?): String? {
        if (date == null) {
            return null
        }
        return formatter("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(date)
    }

    private fun parse(string: String?, patterns: List<String>): Date? {
        if (string.isNullOrBlank()) {
            return null
        }
        val trimmed = string.trim()
        for (pattern in patterns) {
            try {
                val format = formatter(pattern)
                val position = java.text.ParsePosition(0)
                val date = format.parse(trimmed, position)
                if (date != null && position.index == trimmed.length) {
                    return date
                }
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        return null
    }

    private fun formatter(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }
}
