package fi.selbenix.richiefetch.manifest;

/**
 * One file of a manifest: where to download it from, its path relative to the destination folder,
 * its sha256, its size in bytes (-1 when unknown) and its encryption (0 none, 1 "v1").
 */
public class ManifestFile {
    private final String mFullUrl;
    private final String mPath;
    private final String mSha256;
    private final long mBytes;
    private final int mEncryption;

    public ManifestFile(String fullUrl, String path, String sha256, long bytes, int encryption) {
        mFullUrl = fullUrl;
        mPath = path;
        mSha256 = sha256;
        mBytes = bytes;
        mEncryption = encryption;
    }

    public String getFullUrl() {
        return mFullUrl;
    }

    public String getPath() {
        return mPath;
    }

    public String getSha256() {
        return mSha256;
    }

    public long getBytes() {
        return mBytes;
    }

    public int getEncryption() {
        return mEncryption;
    }
}
