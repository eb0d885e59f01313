/*
 * Log message source with nothing captured. message() returns the string from a static
 * BookLibraryController method when classId is 0, and from one on BookDownloadInfoDownload for any
 * other classId.
 */
package fi.selbenix.booklibraryui;

import fi.selbenix.booklibraryui.download.BookDownloadInfoDownload;
import fi.selbenix.common.Log;

// Shared lambda class; classId selects which body runs.
public final class BookLibraryControllerLambda6 implements Log.LogMessage {
    public final int classId;

    public BookLibraryControllerLambda6(int i) {
        this.classId = i;
    }

    @Override // fi.selbenix.common.Log.LogMessage
    public final String message() {
        switch (this.classId) {
            case 0:
                return BookLibraryController.$r8$lambda$AIksk6a_lLqeisK6OEw5pSbv28w();
            default:
                return BookDownloadInfoDownload.$r8$lambda$g8Zv8LSo_UgrVTvkDUnzsVTEVqk();
        }
    }
}
