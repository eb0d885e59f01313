/*
 * Callbacks for one file download: a start, any progress reports, then success with the final path
 * and size, or failure with a code.
 */
package fi.selbenix.common.richiefetch.download;

/**
 * Receives the events of one {@link IFileDownload}.
 */
public interface FileDownloadListener {
    void onStart(IFileDownload fileDownload);

    void onDownloadProgress(IFileDownload fileDownload, long bytesDownloaded, long totalBytes);

    void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int size);

    void onFailedDownload(IFileDownload fileDownload, int code, Exception error);
}
