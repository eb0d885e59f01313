/*
 * Names the media notification commands and parses them back from strings.
 */
package fi.selbenix.booklibraryui.audiobooks

enum class NotificationAction {
    PLAY,
    PAUSE,
    REWIND,
    FORWARD;

    companion object {
        /**
         * Null input, or any text not exactly matching a constant name, yields null, because
         * valueOf is case-sensitive and throws on unknown names.
         */
        fun fromString(value: String?): NotificationAction? =
                if (value != null) {
                    try {
                        NotificationAction.valueOf(value)
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
    }
}
