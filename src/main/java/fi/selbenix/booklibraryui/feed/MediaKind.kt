/*
 * Maps media kinds to their serialized strings and back. The two conversions round-trip, and
 * fromString treats null or any unknown string as BOOK.
 */
package fi.selbenix.booklibraryui.feed

enum class MediaKind {
    BOOK,
    ALBUM,
    PLAYLIST,
    PODCAST;

    fun stringValue() = when (this) {
        BOOK -> "book"
        ALBUM -> "album"
        PLAYLIST -> "playlist"
        // PODCAST is written as "podcast_episode", not "podcast", and fromString matches only that
        // same string.
        PODCAST -> "podcast_episode"
    }

    companion object {
        internal fun fromString(kind: String?) = when (kind) {
            "podcast_episode" -> PODCAST
            "album" -> ALBUM
            "playlist" -> PLAYLIST
            else -> BOOK
        }
    }
}
