package fi.selbenix.booklibraryui.audiobooks

/**
 * Told of every playback state change of an [AudiobookPlayer] (AudiobookLibrary forwards them).
 */
interface PlayerEventListener {
    fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: State)

    /**
     * A playback state. The constants carry no details; [with] adds the book and chapter titles and
     * the state context. Two states are equal when their kind is, whatever their details.
     */
    class State private constructor(
        private val name: String,
        val bookTitle: String?,
        val chapterTitle: String?,
        val context: AudiobookPlayerStateContext?,
    ) {
        fun with(bookTitle: String, chapterTitle: String?, context: AudiobookPlayerStateContext?): State =
            State(name, bookTitle, chapterTitle, context)

        override fun equals(other: Any?): Boolean = other is State && other.name == name

        override fun hashCode(): Int = name.hashCode()

        override fun toString(): String = "State($name, $bookTitle, $chapterTitle, $context)"

        companion object {
            @JvmField val NONE = State("NONE", null, null, null)
            @JvmField val PLAYING = State("PLAYING", null, null, null)
            @JvmField val PAUSED = State("PAUSED", null, null, null)
            @JvmField val STOPPED = State("STOPPED", null, null, null)
            @JvmField val UNKNOWN = State("UNKNOWN", null, null, null)
        }
    }
}
