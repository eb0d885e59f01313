/*
 * Marks playback info as playable and carries the book's total duration.
 */
package fi.selbenix.booklibraryui.audiobooks

data class PositionPlaybackAvailable(
    val totalDuration: Long,
) : PositionPlaybackInfo() {
    override val canPlay = true
}
