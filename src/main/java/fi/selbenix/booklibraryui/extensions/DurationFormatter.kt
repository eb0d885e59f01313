/*
 * Formats a duration in seconds for display, using localized separators when a Context is
 * available.
 */
package fi.selbenix.booklibraryui.extensions

import android.content.Context
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.DurationFormatter

internal fun DurationFormatter.formatDuration(context: Context?, duration: Int?): String {
    // Null and zero both give an empty string, so nothing is shown.
    if (duration == null || duration == 0) return ""

    val dur = duration.toInt()

    return if (context != null) {
        // Seconds appear only under one hour: 3599 shows seconds, 3600 does not.
        this.formatSeconds(
            dur, context.getString(R.string.booklibraryui_hours_separator),
            context.getString(R.string.booklibraryui_minutes_separator),
            secondsDelimiter = context.getString(R.string.booklibraryui_seconds_suffix),
            showSeconds = dur < 3600,
        )
    } else {
        // With no Context, formatSeconds is called with only the duration.
        this.formatSeconds(dur)
    }
}
