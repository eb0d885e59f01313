/*
 * NetworkFileDownload does the work. start either reports an existing destination at once, or
 * creates the parent folder and queues a URLDownload to a temporary path beside the destination,
 * posting each of its events to the background queue. complete runs on that queue and checks
 * cancel, the result and the HTTP status before replacing the destination with the temporary file.
 * cancel sets a volatile flag and cancels the URL download if one has been created.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.Nullable;

import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Builds network downloads of a URL to a file through the app data networking. The body is written
 * to a temporary file beside the destination and moved into place only when the response is a
 * success, so a failed download leaves no file at the destination. Without overwriteExistingData,
 * an existing file is kept and no request is made. Listeners are told on the background queue.
 */
public class FileDownloadFactory implements IFileDownloadFactory {

    private final AppdataNetworking mNetworking;
    private final RunnableQueue mBackgroundQueue;

    public FileDownloadFactory(AppdataNetworking networking, RunnableQueue backgroundQueue) {
        mNetworking = networking;
        mBackgroundQueue = backgroundQueue;
    }

    /**
     * Returns null when url is not a valid URL.
     */
    @Nullable
    @Override
    public IFileDownload getFileDownload(String url, String destinationPath, boolean overwriteExistingData) {
        // The URL is parsed here, so an unusable string gives null rather than a download that
        // fails later.
        final URL parsedUrl = URLDownload.getUrlFromString(url);
        if (parsedUrl == null) {
            return null;
        }
        return new NetworkFileDownload(parsedUrl, new File(destinationPath), overwriteExistingData);
    }

    private class NetworkFileDownload implements IFileDownload {
        private final URL mUrl;
        private final File mDestination;
        private final File mTemporaryFile;
        private final boolean mOverwriteExistingData;

        @Nullable
        private volatile URLDownload mDownload;
        /**
         * volatile because cancel may be called from a thread other than the background queue,
         * where complete reads these fields.
         */
        private volatile boolean mCanceled = false;

        NetworkFileDownload(URL url, File destination, boolean overwriteExistingData) {
            mUrl = url;
            mDestination = destination;
            // The temporary path is the destination plus .download, so /a/b.jpg downloads to
            // /a/b.jpg.download in the same folder.
            mTemporaryFile = new File(destination.getAbsolutePath() + ".download");
            mOverwriteExistingData = overwriteExistingData;
        }

        @Override
        public void start(FileDownloadListener listener) {
            if (mCanceled) {
                return;
            }
            if (!mOverwriteExistingData && mDestination.isFile()) {
                // Even an existing file is reported through the background queue, the same way the
                // network events are.
                mBackgroundQueue.post(() -> {
                    listener.onStart(this);
                    listener.onSucceedDownloadToPath(this, mDestination.getAbsolutePath(), (int) mDestination.length());
                });
                return;
            }
            final File parent = mDestination.getAbsoluteFile().getParentFile();
            // mkdirs can return false when another thread made the folder in the meantime, so
            // isDirectory is checked again before failing.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                mBackgroundQueue.post(() -> listener.onFailedDownload(this, 0, new IOException("Unable to create folder " + parent)));
                return;
            }

            final URLDownload download = mNetworking.downloadToFile(mUrl, mTemporaryFile);
            download.setListener(new URLDownload.Listener() {
                @Override
                public void onStart(URLDownload urlDownload) {
                    mBackgroundQueue.post(() -> listener.onStart(NetworkFileDownload.this));
                }

                @Override
                public void onProgress(URLDownload urlDownload, long receivedLength, long expectedLength) {
                    mBackgroundQueue.post(() -> listener.onDownloadProgress(NetworkFileDownload.this, receivedLength, expectedLength));
                }

                @Override
                public void onCompletion(URLDownload urlDownload, boolean success, Exception e) {
                    // complete runs on the background queue too, so its file moves come after the
                    // start and progress events posted before it.
                    mBackgroundQueue.post(() -> complete(listener, urlDownload, success, e));
                }
            });
            mDownload = download;
            mNetworking.queueDownload(download);
        }

        private void complete(FileDownloadListener listener, URLDownload urlDownload, boolean success, @Nullable Exception e) {
            // A cancel that came while the request ran only removes the temporary file; the
            // listener gets no result.
            if (mCanceled) {
                mTemporaryFile.delete();
                return;
            }
            final int statusCode = urlDownload.getHttpStatusCode();
            // Only 2xx counts: 204 passes, while 304 or a code of 0 fails even when the transfer
            // reported success.
            if (!success || statusCode / 100 != 2) {
                mTemporaryFile.delete();
                listener.onFailedDownload(this, statusCode, e != null ? e : new IOException("HTTP " + statusCode + " for " + mUrl));
                return;
            }
            if (!mTemporaryFile.isFile()) {
                listener.onFailedDownload(this, statusCode, new IOException("No file downloaded for " + mUrl));
                return;
            }
            // renameTo is not guaranteed to replace an existing file, so the old destination is
            // deleted first; if that delete fails, the old file stays in place.
            if (mDestination.exists() && !mDestination.delete()) {
                mTemporaryFile.delete();
                listener.onFailedDownload(this, statusCode, new IOException("Unable to replace " + mDestination));
                return;
            }
            if (!mTemporaryFile.renameTo(mDestination)) {
                mTemporaryFile.delete();
                listener.onFailedDownload(this, statusCode, new IOException("Unable to move download to " + mDestination));
                return;
            }
            listener.onSucceedDownloadToPath(this, mDestination.getAbsolutePath(), (int) mDestination.length());
        }

        @Override
        public void cancel() {
            mCanceled = true;
            final URLDownload download = mDownload;
            if (download != null) {
                download.cancel();
            }
        }
    }
}
