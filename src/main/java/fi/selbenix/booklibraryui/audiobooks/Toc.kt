package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import java.io.File
import java.net.URL

/**
 * The table of contents of an audiobook: its info, cover and one entry per track, in playing order.
 */
data class Toc(
    val guidString: String,
    val coverImageFile: File?,
    val coverImageUrl: URL?,
    val info: AudiobookInfo,
    val entries: List<TocEntry>,
) {
    /** The entry after [entry], or null when it is the last one or not in this table. */
    fun nextTocEntry(entry: TocEntry): TocEntry? {
        val index = indexOf(entry)
        return if (index >= 0) entries.getOrNull(index + 1) else null
    }

    /** The index of the entry for the same track as [entry], or -1. */
    fun indexOf(entry: TocEntry): Int = entries.indexOfFirst { it.isSameEntry(entry) }
}

/**
 * One track of a [Toc]. [duration] is in seconds; [index] is the track's position in the book.
 */
data class TocEntry(
    val duration: Int,
    val title: String?,
    val artist: String?,
    val positionInBook: Int,
    val trackGuid: Guid,
    val coverImageFile: File?,
    val coverImageUrl: URL?,
    val isDownloaded: Boolean,
) {
    val index: Int
        get() = positionInBook

    val guid: Guid
        get() = trackGuid

    val isAvailableOffline: Boolean
        get() = isDownloaded

    /** The same track at the same place, whatever its download state or cover. */
    fun isSameEntry(other: TocEntry?): Boolean =
        other != null && other.trackGuid == trackGuid && other.positionInBook == positionInBook
}

/**
 * The entry of [newToc] that stands for [current] of [oldToc]: the same track, else the entry at the
 * same index. Null when there is no current entry or the new table has no such entry.
 */
fun findOldEntryFromUpdatedToc(oldToc: Toc?, newToc: Toc, current: TocEntry?): TocEntry? {
    current ?: return null
    newToc.entries.firstOrNull { it.isSameEntry(current) }?.let { return it }
    newToc.entries.firstOrNull { it.trackGuid == current.trackGuid }?.let { return it }
    // The track is gone: keep the place in the book if the old table had one.
    val oldIndex = oldToc?.indexOf(current)?.takeIf { it >= 0 } ?: current.index
    return newToc.entries.getOrNull(oldIndex)
}
