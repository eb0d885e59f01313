package fi.selbenix.booklibraryui.audiobooks

/** An error the player shows to the user. */
sealed class AudiobookPlayerError {
    data class General(val exceptionMessage: String) : AudiobookPlayerError()
}
