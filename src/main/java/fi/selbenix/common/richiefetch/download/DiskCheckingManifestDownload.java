/*
 * Fills a file request by copying an existing file from a list of candidate paths into the
 * destination, and falls back to a given download when no copy succeeds. start moves the search
 * onto the file-system executor, and results go through the callback queue.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public class DiskCheckingManifestDownload implements IFileDownload {

    private final List<String> mPotentialPaths;
    private final String mDestinationPath;
    private final IFileDownload mFallbackDownload;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    /**
     * Set by cancel and read by the copy loop on the file-system executor.
     */
    private volatile boolean mIsCancelled = false;

    public DiskCheckingManifestDownload(List<String> potentialPaths,
                                        String destinationPath,
                                        IFileDownload fallbackDownload,
                                        Executor fileSystemExecutor,
                                        RunnableQueue callbackQueue) {
        mPotentialPaths = potentialPaths;
        mDestinationPath = destinationPath;
        mFallbackDownload = fallbackDownload;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * Takes the first candidate that exists, is not a directory and copies without error; a failed
     * copy moves on to the next path. Cancellation, an empty list or no usable path gives false.
     */
    private boolean findAndCopyFile() {
        for (String potentialPath : mPotentialPaths) {
            if (mIsCancelled) {
                return false;
            }

            final File potentialFile = new File(potentialPath);
            if (potentialFile.exists() && !potentialFile.isDirectory()) {
                final boolean succeedCopy = Helpers.copyFile(new File(potentialPath), new File(mDestinationPath));
                if (succeedCopy) {
                    return true;
                }
            }
        }

        return false;
    }

    private void copyOrFallback(FileDownloadListener listener) {
        final boolean succeedCopy = findAndCopyFile();
        if (succeedCopy) {
            // A local copy reports size 0 to the listener.
            mCallbackQueue.post(() -> listener.onSucceedDownloadToPath(this, mDestinationPath, 0));
        } else {
            // The fallback is started from the callback queue, not from the file-system thread.
            mCallbackQueue.post(() -> mFallbackDownload.start(listener));
        }
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        mFallbackDownload.cancel();
    }

    @Override
    public void start(FileDownloadListener listener) {
        mFileSystemExecutor.execute(() -> copyOrFallback(listener));
    }
}
