package fi.selbenix.common.urldownload;

/** A listener told only whether a download succeeded or failed; see URLDownload.setListener. */
public interface URLDownloadListener {
    void downloadSucceeded(URLDownload download);

    void downloadFailed(URLDownload download, Exception error);
}
