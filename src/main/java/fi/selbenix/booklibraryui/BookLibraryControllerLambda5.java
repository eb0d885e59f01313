/*
 * Supplies log messages on demand: message() casts the captured argument according to classId and
 * returns the string from a static method. It uses BookLibraryController with a
 * CompositionAvailability for 0, BillingAnalyticsLogger with a Guid for 1, and
 * BookDownload$startDownloadingEpub$2 with a Book otherwise.
 */
package fi.selbenix.booklibraryui;

import fi.selbenix.booklibraryui.audiobooks.BillingAnalyticsLogger;
import fi.selbenix.booklibraryui.books.Book;
import fi.selbenix.booklibraryui.download.BookDownload$startDownloadingEpub$2;
import fi.selbenix.common.Guid;
import fi.selbenix.common.Log;

// Shared lambda class; classId selects which body runs on the captured argument.
public final class BookLibraryControllerLambda5 implements Log.LogMessage {
    public final int classId;
    /**
     * Must match the type its classId expects, or message() throws ClassCastException.
     */
    public final Object capturedArgument;

    public BookLibraryControllerLambda5(int i, Object obj) {
        this.classId = i;
        this.capturedArgument = obj;
    }

    @Override // fi.selbenix.common.Log.LogMessage
    public final String message() {
        switch (this.classId) {
            case 0:
                return BookLibraryController.$r8$lambda$z5qZvK11wQQrrmIH_RtC8R_7lqE((AppContentDownload.CompositionAvailability) this.capturedArgument);
            case 1:
                return BillingAnalyticsLogger.$r8$lambda$qzGdzid82fsDexK5IaNBf1SQ0Hg((Guid) this.capturedArgument);
            default:
                return BookDownload$startDownloadingEpub$2.$r8$lambda$xZBUXo5mEhVWe62_vqw_c8py1ZA((Book) this.capturedArgument);
        }
    }
}
