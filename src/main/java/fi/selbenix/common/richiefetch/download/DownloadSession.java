/*
 * Starts one file download per manifest entry and tracks them all under the session lock. The
 * factory builds each download from the file's URL, hash, size and absolute target path.
 * mRemaining counts the files that have not yet succeeded, mDownloadedBytes holds the latest byte
 * count of each download for progress, and mFinished lets finish, cancel and late callbacks act
 * only once. The listener gets progress and each finished path, then onComplete once from finish,
 * either when the last file succeeds or with the first error. cancel sets mFinished without
 * calling the listener.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.Nullable;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads every file of a manifest into the destination folder, each to its path relative to
 * the folder. The first failing file cancels the others.
 */
public class DownloadSession {

    interface Listener {
        void onFileDownloadedToRelativePath(String relativePath);

        void onProgress(long downloadedBytes, long totalBytes);

        /**
         * Called once, with null when every file was downloaded.
         */
        void onComplete(@Nullable Exception error);
    }

    private final IManifestFileDownloadFactory mFileDownloadFactory;
    private final String mDestinationFolderPath;
    private final boolean mOverwriteExistingDownload;

    private final List<IFileDownload> mDownloads = new ArrayList<>();
    /**
     * Keyed by download, so a later progress report for the same file replaces its earlier count
     * instead of adding to it.
     */
    private final Map<IFileDownload, Long> mDownloadedBytes = new HashMap<>();
    /**
     * Sum of the manifest sizes greater than zero; files of unknown size add nothing.
     */
    private long mTotalBytes;
    private int mRemaining;
    private boolean mFinished = false;
    @Nullable
    private Listener mListener;

    public DownloadSession(IManifestFileDownloadFactory fileDownloadFactory,
                           String destinationFolderPath,
                           boolean overwriteExistingDownload) {
        mFileDownloadFactory = fileDownloadFactory;
        mDestinationFolderPath = destinationFolderPath;
        mOverwriteExistingDownload = overwriteExistingDownload;
    }

    void start(Manifest manifest, Listener listener) {
        final List<ManifestFile> files = manifest.getFiles();
        final Map<IFileDownload, ManifestFile> downloads = new HashMap<>();
        Exception pathError = null;
        synchronized (this) {
            // A cancel before start leaves mFinished set, so no download is built.
            if (mFinished) {
                return;
            }
            mListener = listener;
            mRemaining = files.size();
            for (ManifestFile file : files) {
                // Checked for each file before its download is built; at the first bad path the
                // loop stops, and finish below cancels the downloads already built, which were
                // never started.
                if (!isInsideDestinationFolder(file.getPath())) {
                    pathError = new Exception("File path " + file.getPath() + " is outside the destination folder");
                    break;
                }
                if (file.getBytes() > 0) {
                    mTotalBytes += file.getBytes();
                }
                final IFileDownload download = mFileDownloadFactory.getFileDownload(
                        file.getFullUrl(),
                        file.getSha256(),
                        file.getBytes(),
                        new File(mDestinationFolderPath, file.getPath()).getAbsolutePath(),
                        mOverwriteExistingDownload);
                mDownloads.add(download);
                downloads.put(download, file);
            }
        }
        if (pathError != null) {
            finish(pathError);
            return;
        }
        // With no files nothing would ever bring mRemaining to zero, so success is reported right
        // away.
        if (files.isEmpty()) {
            finish(null);
            return;
        }
        for (IFileDownload download : new ArrayList<>(mDownloads)) {
            // The map gives each listener its own manifest entry, used for the reported path and
            // the error text.
            final ManifestFile file = downloads.get(download);
            download.start(new FileDownloadListener() {
                @Override
                public void onStart(IFileDownload fileDownload) {
                }

                @Override
                public void onDownloadProgress(IFileDownload fileDownload, long bytesDownloaded, long totalBytes) {
                    updateProgress(download, bytesDownloaded);
                }

                @Override
                public void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int size) {
                    onFileSucceeded(download, file);
                }

                @Override
                public void onFailedDownload(IFileDownload fileDownload, int code, Exception error) {
                    // A failure without an exception gets one that names the file and the code.
                    finish(error != null ? error : new Exception("Download of " + file.getPath() + " failed with code " + code));
                }
            });
        }
    }

    void cancel() {
        final List<IFileDownload> downloads;
        synchronized (this) {
            mFinished = true;
            downloads = new ArrayList<>(mDownloads);
        }
        for (IFileDownload download : downloads) {
            download.cancel();
        }
    }

    private boolean isInsideDestinationFolder(String relativePath) {
        try {
            String folder = new File(mDestinationFolderPath).getCanonicalPath();
            // A separator is appended so a sibling folder with the same prefix does not pass: with
            // folder /data/dl, the path ../dl2/x resolves to /data/dl2/x, which starts with
            // /data/dl but not with /data/dl/. Canonical paths also resolve .. and links, and any
            // IOException rejects the path.
            if (!folder.endsWith(File.separator)) {
                folder = folder + File.separator;
            }
            final String target = new File(mDestinationFolderPath, relativePath).getCanonicalPath();
            return target.startsWith(folder);
        } catch (IOException e) {
            return false;
        }
    }

    private void updateProgress(IFileDownload download, long bytesDownloaded) {
        final Listener listener;
        final long downloaded;
        final long total;
        synchronized (this) {
            if (mFinished) {
                return;
            }
            mDownloadedBytes.put(download, bytesDownloaded);
            long sum = 0;
            for (Long bytes : mDownloadedBytes.values()) {
                sum += bytes;
            }
            downloaded = sum;
            // total is never below downloaded: with two files of 100 and 50 bytes it is 150, and
            // when sizes are unknown it follows the sum.
            total = Math.max(mTotalBytes, sum);
            listener = mListener;
        }
        if (listener != null) {
            listener.onProgress(downloaded, total);
        }
    }

    private void onFileSucceeded(IFileDownload download, ManifestFile file) {
        final Listener listener;
        final boolean last;
        synchronized (this) {
            if (mFinished) {
                return;
            }
            if (file.getBytes() > 0) {
                // The entry is set to the full manifest size so the file counts completely, even
                // if its last progress report was lower.
                mDownloadedBytes.put(download, file.getBytes());
            }
            mRemaining--;
            // Only the success that takes mRemaining to zero finishes the session.
            last = mRemaining == 0;
            listener = mListener;
        }
        if (listener != null) {
            listener.onFileDownloadedToRelativePath(file.getPath());
        }
        if (last) {
            finish(null);
        }
    }

    private void finish(@Nullable Exception error) {
        final Listener listener;
        final List<IFileDownload> toCancel;
        synchronized (this) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            listener = mListener;
            // On success every download has already finished, so only an error cancels the others.
            toCancel = error != null ? new ArrayList<>(mDownloads) : new ArrayList<>();
        }
        for (IFileDownload download : toCancel) {
            download.cancel();
        }
        // The listener is called outside the lock.
        if (listener != null) {
            listener.onComplete(error);
        }
    }
}
