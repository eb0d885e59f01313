package fi.selbenix.common.richiefetch.download;

import androidx.annotation.Nullable;

/**
 * Builds the download of a URL to a path. Returns null when no download can be made for the URL.
 */
public interface IFileDownloadFactory {
    @Nullable
    IFileDownload getFileDownload(String url, String destinationPath, boolean overwriteExistingData);
}
