/*
 * Turns a library entry's audiobook, EPUB or edition loading state into a whole-number download
 * percentage, or null when that state is absent. Audiobook and EPUB states report byte counts and
 * share the progress helper, while the edition state reports a fraction that is scaled by 100
 * directly.
 */
package fi.selbenix.booklibraryui.controllers;

import fi.selbenix.booklibraryui.BooksEdition;
import fi.selbenix.booklibraryui.audiobooks.Audiobook;
import fi.selbenix.booklibraryui.books.Book;
import fi.selbenix.booklibraryui.library.BookLibraryEntry;

public final class BookActionsMenuControllerKt {
    private static final int ITEM_ID_AUDIOBOOK = 1;
    private static final int ITEM_ID_EDITION = 3;
    private static final int ITEM_ID_EPUB = 2;
    private static final int ITEM_ID_MARK_AS_READ = 4;

    static final Integer getAudiobookDownloadProgress(BookLibraryEntry bookLibraryEntry) {
        Audiobook.LoadingState audiobookLoadingState = bookLibraryEntry.getAudiobookLoadingState();
        if (audiobookLoadingState != null) {
            return progress(audiobookLoadingState.getTotalBytesDownloaded(), audiobookLoadingState.getTotalExpectedByteLength());
        }
        return null;
    }

    static final Integer getEditionDownloadProgress(BookLibraryEntry bookLibraryEntry) {
        BooksEdition.LoadingState editionLoadingState = bookLibraryEntry.getEditionLoadingState();
        if (editionLoadingState != null) {
            // The fraction is truncated, not rounded: 0.375 gives 37, and 0.0 gives 0 rather than
            // the null that the byte-based paths return for zero.
            return Integer.valueOf((int) (editionLoadingState.getProgress() * 100.0d));
        }
        return null;
    }

    static final Integer getEpubDownloadProgress(BookLibraryEntry bookLibraryEntry) {
        Book.LoadingState epubLoadingState = bookLibraryEntry.getEpubLoadingState();
        if (epubLoadingState != null) {
            return progress(epubLoadingState.getBytesDownloaded(), epubLoadingState.getTotalBytes());
        }
        return null;
    }

    // Percentage of downloaded bytes, or null while either count is unknown.
    private static final Integer progress(long downloadedBytes, long expectedBytes) {
        if (downloadedBytes <= 0 || expectedBytes <= 0) {
            return null;
        }
        // Multiplying before dividing keeps integer precision: 750 of 1000 bytes gives 75000 /
        // 1000 = 75, while 999 of 1000 still truncates to 99.
        return Integer.valueOf((int) ((downloadedBytes * 100) / expectedBytes));
    }
}
