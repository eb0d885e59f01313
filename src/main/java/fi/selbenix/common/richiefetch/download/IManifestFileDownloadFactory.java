package fi.selbenix.common.richiefetch.download;

/**
 * Builds the download of one manifest file, known by its URL, hash and size, to a path.
 */
public interface IManifestFileDownloadFactory {
    IFileDownload getFileDownload(String uri, String hash, long size, String destinationPath, boolean overwriteExistingData);
}
