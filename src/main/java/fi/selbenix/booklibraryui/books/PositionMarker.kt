package fi.selbenix.booklibraryui.books

import java.util.Date

/**
 * A reading position in an EPUB book: the page shown, of how many, and when it was read.
 * [progress] is the share of the book read, 0..1.
 */
data class PositionMarker(
    val pageIndex: Int,
    val pageCount: Int,
    val date: Date = Date(),
) {
    val progress: Double
        get() = if (pageCount <= 1) 0.0 else (pageIndex.toDouble() / (pageCount - 1)).coerceIn(0.0, 1.0)
}

/** Answers the stored reading positions of several books at once. */
fun interface ReadStoredPositionsCallback {
    fun onPositions(positions: Map<fi.selbenix.common.Guid, PositionMarker>)
}

/** Gives the reader a position synced from another device to offer when a book opens. */
interface SyncedReadingPositionProvider {
    fun syncedReadingPosition(book: Book): PositionMarker?
}
