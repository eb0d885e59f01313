package fi.selbenix.booklibraryui.audiobooks

/**
 * A utility for converting a number of seconds into a string representation of the number of hours, minutes, and
 * seconds it represents, with options for padding and customizable delimiters.
 *
 * For example, 2 gets formatted as "0:02", and 6120 gets formatted as "1:42:00"
 */
object DurationFormatter {
    fun formatSeconds(
        durationInSeconds: Int,
        hoursDelimiter: String = ":",
        minutesDelimiter: String = ":",
        addMinutesPadding: Boolean = true,
        secondsDelimiter: String = "",
        showSeconds: Boolean = true,
        addSecondsPadding: Boolean = true,
    ): String {
        // Example: 6120 gives minutes 102 and hours 1, so minutesString is 42 and seconds is 0,
        // producing "1:42:00".
        val minutes = durationInSeconds / 60
        val hours = minutes / 60
        val minutesString = minutes - hours * 60
        val seconds = durationInSeconds - minutesString * 60 - hours * 3600
        var secondsString = ""
        // When seconds are hidden, the minutes delimiter still ends the string.
        if (showSeconds) {
            secondsString = if (seconds < 10 && addSecondsPadding) {
                "0${seconds}$secondsDelimiter"
            } else {
                "${seconds}$secondsDelimiter"
            }
        }
        val durationString: String
        // Minutes are padded only when there are hours, so 2 seconds becomes "0:02", not "00:02".
        durationString = if (hours == 0) {
            "$minutesString$minutesDelimiter$secondsString"
        } else if (minutesString < 10 && addMinutesPadding) {
            "$hours$hoursDelimiter" + "0" + minutesString + "$minutesDelimiter$secondsString"
        } else {
            "$hours$hoursDelimiter$minutesString$minutesDelimiter$secondsString"
        }
        return durationString
    }
}
