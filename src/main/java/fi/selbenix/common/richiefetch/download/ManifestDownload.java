/*
 * Supplies a parsed Manifest to a download and acts as the listener of the file download that
 * fetches it. start stores the completion. Then a manifest already saved at the destination path
 * is reused if it parses; otherwise the manifest file is downloaded. The downloaded text is read,
 * its temp file deleted, an asset base URL derived from the manifest URL, and the text parsed and
 * saved with that base. Success or failure reaches the completion, mostly posted through the
 * callback queue.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestParser;
import fi.selbenix.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

public class ManifestDownload implements FileDownloadListener, ManifestProvider {
    @Nullable
    private Completion mCompletion;

    private final IFileDownload mManifestFileDownload;
    private final String mManifestUrl;
    private final String mDestinationPath;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    private boolean mCanceled = false;

    public ManifestDownload(IFileDownload manifestFileDownload,
                            String manifestUrl,
                            String destinationPath,
                            Executor fileSystemExecutor,
                            RunnableQueue callbackQueue) {
        mManifestFileDownload = manifestFileDownload;
        mManifestUrl = manifestUrl;
        mDestinationPath = destinationPath;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * A saved manifest that parses ends the work here with success and no network request.
     */
    private void checkForExistingDownloadedManifest() {
        mFileSystemExecutor.execute(() -> {
            final Manifest manifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);
            if (manifest == null) {
                // Posting to the callback queue makes the file download, and so its listener
                // calls, start there.
                mCallbackQueue.post(() -> mManifestFileDownload.start(this));
            } else {
                onSuccess(manifest);
            }
        });
    }

    /**
     * Without a stored completion, that is before start, the result is dropped.
     */
    private void onFail() {
        if (mCompletion == null) {
            return;
        }

        mCallbackQueue.post(() -> mCompletion.onComplete(null, false));
    }

    private void onSuccess(final Manifest manifest) {
        if (mCompletion == null) {
            return;
        }

        mCallbackQueue.post(() -> mCompletion.onComplete(manifest, true));
    }

    @Override
    public void onFailedDownload(IFileDownload fileDownload, int code, Exception error) {
        if (mCompletion != null) {
            mCompletion.onComplete(null, false);
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload, @NonNull String manifestPath, int size) {
        mFileSystemExecutor.execute(() -> {
            final File downloadedManifestFile = new File(manifestPath);
            final String manifestContent = Helpers.loadStringFromDisk(downloadedManifestFile);

            // Unreadable or empty text fails before the temp file is deleted.
            if (manifestContent == null || manifestContent.isEmpty()) {
                onFail();
                return;
            }

            // The content is already in memory, so the temp file can go before parsing.
            final boolean manifestDeleted = downloadedManifestFile.delete();
            if (!manifestDeleted) {
                Log.error("Failed deleting temporal file at path: " + manifestPath);
            }

            try {
                final URI url = new URI(mManifestUrl);
                String path = url.getPath();
                // If the last path component doesn't end with a slash
                // the assets are stored as sibling files.
                final String relativePath = path.endsWith("/") ? ".." : ".";
                // This will resolve `relativePath` against the manifest's path,
                // and return the directory that contains the manifest. Note that,
                // even though it says resolve, `URI` will not actually inspect the
                // filesystem. It's just string manipulation, similar to JS's URL
                final String assetBaseUrl = url.resolve(relativePath).toString();

                final Manifest manifest = ManifestParser.parseManifest(manifestContent, assetBaseUrl);
                if (manifest == null) {
                    Log.error("Unable to parse manifest");
                    onFail();
                } else {
                    // Stores the raw text with its base URL at the destination path, where
                    // checkForExistingDownloadedManifest looks for it on a later start.
                    final boolean written = ManifestPersistence.writeManifestData(manifestContent, assetBaseUrl, mDestinationPath);
                    if (written) {
                        onSuccess(manifest);
                    } else {
                        onFail();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                onFail();
            }
        });
    }

    @Override
    public void cancel() {
        mCanceled = true;
        mManifestFileDownload.cancel();
    }

    @Override
    public void onStart(IFileDownload fileDownload) {
    }

    @Override
    public void onDownloadProgress(IFileDownload fileDownload, long bytesDownloaded, long totalBytes) {
    }

    @Override
    public void start(Completion completion) {
        // After cancel, start stores no completion, so no result is ever reported.
        if (mCanceled) {
            return;
        }

        mCompletion = completion;
        mFileSystemExecutor.execute(this::checkForExistingDownloadedManifest);
    }
}
