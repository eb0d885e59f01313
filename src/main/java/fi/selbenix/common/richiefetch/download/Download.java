/*
 * Runs one manifest download in two stages: the provider fetches the manifest, then the session
 * downloads its files, and session events reach the delegate only while the download is not
 * completed. Success, failure and cancel all go through the synchronized mCompleted flag, so
 * whichever arrives first wins and the others do nothing. cancel skips the delegate but still runs
 * the completion.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * One manifest download: gets the manifest from its provider and then its files through the
 * session. The delegate hears of each file and of the progress, then of success or failure once.
 * The completion runs once when the download succeeds, fails or is canceled.
 */
public class Download {

    public interface DownloadDelegate {
        void onDownloadSuccess(Download download);

        void onDownloadFail(Download download, Exception error);

        void onFileDownloadedToRelativePath(Download download, String fileRelativePath);

        void onDownloadProgress(Download download, long downloadedBytes, long totalBytes);
    }

    private final ManifestProvider mManifestProvider;
    private final DownloadSession mDownloadSession;
    private final Runnable mCompletion;

    @Nullable
    private DownloadDelegate mDelegate;
    /**
     * Set once, by markCompleted; after that no delegate call is made and the completion does not
     * run again.
     */
    private boolean mCompleted = false;

    public Download(ManifestProvider manifestProvider, DownloadSession downloadSession, Runnable completion) {
        mManifestProvider = manifestProvider;
        mDownloadSession = downloadSession;
        mCompletion = completion;
    }

    public void start(DownloadDelegate delegate) {
        mDelegate = delegate;
        // A cancel during the manifest fetch marks the download completed, so a late provider
        // answer is dropped here instead of starting the session.
        mManifestProvider.start((manifest, success) -> {
            if (isCompleted()) {
                return;
            }
            // A provider that reports success with a null manifest is treated as a failure too.
            if (!success || manifest == null) {
                complete(new IOException("Manifest download failed"));
                return;
            }
            mDownloadSession.start(manifest, new DownloadSession.Listener() {
                @Override
                public void onFileDownloadedToRelativePath(String relativePath) {
                    // The delegate is read into a local first, so the reference that is checked is
                    // the one that is called.
                    final DownloadDelegate downloadDelegate = mDelegate;
                    if (!isCompleted() && downloadDelegate != null) {
                        downloadDelegate.onFileDownloadedToRelativePath(Download.this, relativePath);
                    }
                }

                @Override
                public void onProgress(long downloadedBytes, long totalBytes) {
                    final DownloadDelegate downloadDelegate = mDelegate;
                    if (!isCompleted() && downloadDelegate != null) {
                        downloadDelegate.onDownloadProgress(Download.this, downloadedBytes, totalBytes);
                    }
                }

                @Override
                public void onComplete(@Nullable Exception error) {
                    // The session reports once, but complete still guards against a cancel that
                    // raced with it.
                    complete(error);
                }
            });
        });
    }

    /**
     * Stops the manifest and file downloads. The delegate hears nothing more.
     */
    public void cancel() {
        // Only the first of cancel and complete gets true here, so the provider and session are
        // stopped and the completion runs at most once.
        if (!markCompleted()) {
            return;
        }
        mManifestProvider.cancel();
        mDownloadSession.cancel();
        mCompletion.run();
    }

    /**
     * Synchronized because provider and session callbacks may arrive on threads other than the one
     * calling cancel.
     */
    private synchronized boolean isCompleted() {
        return mCompleted;
    }

    private synchronized boolean markCompleted() {
        if (mCompleted) {
            return false;
        }
        mCompleted = true;
        return true;
    }

    /**
     * The delegate is told before the completion runs.
     */
    private void complete(@Nullable Exception error) {
        if (!markCompleted()) {
            return;
        }
        final DownloadDelegate delegate = mDelegate;
        if (delegate != null) {
            if (error == null) {
                delegate.onDownloadSuccess(this);
            } else {
                delegate.onDownloadFail(this, error);
            }
        }
        mCompletion.run();
    }
}
