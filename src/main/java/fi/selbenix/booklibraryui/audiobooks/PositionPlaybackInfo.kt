package fi.selbenix.booklibraryui.audiobooks

/** Whether a stored position can be played, and where it lies in the book. */
abstract class PositionPlaybackInfo {
    open val canPlay: Boolean = false
}

/** The book has no tracks yet, so no position maps onto it. */
object PositionPlaybackNotAvailable : PositionPlaybackInfo()
