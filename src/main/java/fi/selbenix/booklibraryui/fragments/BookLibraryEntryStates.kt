package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.library.BookLibraryEntry

/** Whether every form in [types] is fully on the device. */
internal fun BookLibraryEntry.isDownloaded(types: Collection<BookType>): Boolean =
    types.all { type ->
        when (type) {
            BookType.AUDIOBOOK -> audiobookState
            BookType.EPUB -> epubState
            BookType.EDITION -> editionState
        } == BookLibraryEntry.State.DOWNLOADED
    }

/** Whether a form of the entry is being downloaded. */
internal fun BookLibraryEntry.isAnythingDownloading(): Boolean =
    audiobookState == BookLibraryEntry.State.DOWNLOADING ||
        epubState == BookLibraryEntry.State.DOWNLOADING ||
        editionState == BookLibraryEntry.State.DOWNLOADING
