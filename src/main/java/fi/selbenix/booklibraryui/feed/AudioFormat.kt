package fi.selbenix.booklibraryui.feed

/**
 * The stream format of an audio asset. Stored data holds the position in [entries], so the order
 * must stay.
 */
enum class AudioFormat {
    DASH,
    MP3
}
