package fi.selbenix.common.richiefetch.download;

/**
 * A download of one file that reports to a {@link FileDownloadListener}.
 */
public interface IFileDownload {
    void start(FileDownloadListener listener);

    void cancel();
}
