/*
 * Sets which of four read/listen buttons a list item shows, finding each by id under the given
 * view. setBookListItemButtonStates picks the rule by metadata type: books and podcast episodes
 * use their library entries to choose between the plain and the on-disk variant of each pair.
 * Playlists hide everything except the plain listen button. Within each pair at most one button is
 * visible, and showIcons false hides all four.
 */
package fi.selbenix.booklibraryui

import android.view.View

import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.fragments.details.isBookTypeAvailable
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.audioLibraryEntry
import fi.selbenix.booklibraryui.library.editionLibraryEntry
import fi.selbenix.booklibraryui.library.epubLibraryEntry
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid

/**
 * The read pair is shown only when an EPUB or an EDITION is available. The disk variant wins if
 * either entry is on disk, e.g. an EPUB not downloaded but an edition on disk shows the read-disk
 * button.
 */
private fun setBookLibraryEntryItemButtonStates(
    metadata: Metadata,
    bookLibraryEntries: Map<Guid, BookLibraryEntry>,
    view: View,
    showIcons: Boolean
) {
    view.findViewById<View>(R.id.bookListReadDiskButton).let { readDiskButton ->
        view.findViewById<View>(R.id.bookListReadButton).let { readButton ->
            if ((isBookTypeAvailable(BookType.EPUB, metadata) || isBookTypeAvailable(BookType.EDITION, metadata)) && showIcons) {
                val epubLibraryEntry = metadata.epubLibraryEntry(bookLibraryEntries)
                val editionLibraryEntry = metadata.editionLibraryEntry(bookLibraryEntries)
                if (BookLibraryEntry.isOnDisk(epubLibraryEntry?.epubState) ||
                    BookLibraryEntry.isOnDisk(editionLibraryEntry?.editionState)) {
                    readDiskButton.visibility = View.VISIBLE
                    readButton.visibility = View.GONE
                } else {
                    readDiskButton.visibility = View.GONE
                    readButton.visibility = View.VISIBLE
                }
            } else {
                readDiskButton.visibility = View.GONE
                readButton.visibility = View.GONE
            }
        }
    }

    // The listen pair follows the same rule, using only the AUDIOBOOK type and its library entry.
    view.findViewById<View>(R.id.bookListListenDiskButton).let { listenDiskButton ->
        view.findViewById<View>(R.id.bookListListenButton).let { listenButton ->
            if (isBookTypeAvailable(BookType.AUDIOBOOK, metadata) && showIcons) {
                if (BookLibraryEntry.isOnDisk(metadata.audioLibraryEntry(bookLibraryEntries)?.audiobookState)) {
                    listenDiskButton.visibility = View.VISIBLE
                    listenButton.visibility = View.GONE
                } else {
                    listenDiskButton.visibility = View.GONE
                    listenButton.visibility = View.VISIBLE
                }
            } else {
                listenDiskButton.visibility = View.GONE
                listenButton.visibility = View.GONE
            }
        }
    }
}

fun setBookListItemButtonStates(
    metadata: Metadata,
    bookLibraryEntries: Map<Guid, BookLibraryEntry>,
    view: View,
    showIcons: Boolean
) {
    // Other Metadata subtypes match no branch and leave every button's visibility unchanged.
    when (metadata) {
        is SharedBookMetadata,
        is PodcastEpisode -> setBookLibraryEntryItemButtonStates(metadata, bookLibraryEntries, view, showIcons)
        is PlaylistResponse -> setPlaylistItemButtonStates(view, showIcons)
    }
}

/**
 * A playlist never shows read or disk buttons; only the plain listen button follows showIcons.
 */
private fun setPlaylistItemButtonStates(
    view: View,
    showIcons: Boolean
) {
    view.findViewById<View>(R.id.bookListReadDiskButton).also {
        it.visibility = View.GONE
    }

    view.findViewById<View>(R.id.bookListReadButton).also {
        it.visibility = View.GONE
    }

    view.findViewById<View>(R.id.bookListListenDiskButton).also {
        it.visibility = View.GONE
    }

    view.findViewById<View>(R.id.bookListListenButton).also {
        it.visibility = if (showIcons) View.VISIBLE else View.GONE
    }
}
