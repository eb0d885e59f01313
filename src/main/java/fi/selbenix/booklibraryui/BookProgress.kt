/*
 * Turns an optional EPUB position marker and an optional audiobook position into one progress
 * value between 0 and 1. It takes the greater of the two and clamps the result. A completed item
 * whose recorded progress is close to zero counts as 1.0, and isCurrentlyReading uses the same
 * 0.0001 threshold to find items that are started but not finished.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker

internal class BookProgress(
    positionMarker: PositionMarker?,
    position: Position?,
    isCompleted: Boolean
) {

    /**
     * Computed once at construction, so later changes to the inputs are not reflected.
     */
    val progress: Double = combinedProgress(positionMarker, position, isCompleted)

    companion object {

        private fun progress(progress: Double, isCompleted: Boolean): Double {
            // For example, a completed item at 0.0 becomes 1.0, while a completed item at 0.4
            // stays 0.4.
            return if (isCompleted && progress < 0.0001) {
                1.0
            } else {
                progress
            }
        }

        private fun epubProgress(positionMarker: PositionMarker?, isCompleted: Boolean): Double {
            return if (positionMarker != null) {
                progress(positionMarker.progress, isCompleted)
            } else {
                0.0
            }
        }

        private fun audiobookProgress(position: Position?, isCompleted: Boolean): Double {
            return if (position != null) {
                progress(position.progress, isCompleted)
            } else {
                0.0
            }
        }

        fun combinedProgress(
            positionMarker: PositionMarker?,
            position: Position?,
            isCompleted: Boolean
        ): Double {
            // A missing source counts as 0.0, e.g. EPUB 0.3 and no audio gives 0.3, while EPUB 0.3
            // and audio 0.7 gives 0.7. The clamp then keeps the result in range, e.g. 1.2 becomes
            // 1.0.
            var progress = maxOf(
                epubProgress(positionMarker, isCompleted),
                audiobookProgress(position, isCompleted)
            )
            if (progress < 0) {
                progress = 0.0
            } else if (progress > 1) {
                progress = 1.0
            }

            return progress
        }

        fun isCurrentlyReading(progress: Double, isCompleted: Boolean): Boolean {
            // Both near-zero progress and exactly 1.0 count as not currently reading.
            return progress > 0.0001 && progress < 1 && !isCompleted
        }
    }
}
