/*
 * start asks the factory for the inner download and listens to it itself. Start and progress
 * events go straight to the outer listener, and a failure passes through notifyFailure. A success
 * moves the work to the file system executor, where placeFile puts the file in place before the
 * result is posted to the callback queue. The volatile mCanceled flag, set by cancel, is checked
 * at each of these hand-offs.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.Nullable;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;

/**
 * Wraps the download built by a factory and makes sure the file ends up complete at the
 * destination path. A file the inner download delivers elsewhere is copied to the working path and
 * only then moved to the destination, so the destination never holds a partly written file.
 */
public class ManifestFileDownload implements IFileDownload, FileDownloadListener {

    public interface DownloadFactory {
        @Nullable
        IFileDownload createDownload();
    }

    private final String mDestinationPath;
    private final String mWorkingPath;
    private final long mSize;
    private final DownloadFactory mDownloadFactory;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    @Nullable
    private FileDownloadListener mListener;
    @Nullable
    private IFileDownload mDownload;
    /**
     * volatile because cancel writes it, while the file system executor and the callback queue
     * read it.
     */
    private volatile boolean mCanceled = false;

    public ManifestFileDownload(String destinationPath,
                                String workingPath,
                                long size,
                                DownloadFactory downloadFactory,
                                Executor fileSystemExecutor,
                                RunnableQueue callbackQueue) {
        mDestinationPath = destinationPath;
        mWorkingPath = workingPath;
        mSize = size;
        mDownloadFactory = downloadFactory;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public void start(FileDownloadListener listener) {
        if (mCanceled) {
            return;
        }
        mListener = listener;
        // A null from the factory is reported as a failure with code 0, posted to the callback
        // queue like the other results.
        final IFileDownload download = mDownloadFactory.createDownload();
        if (download == null) {
            mCallbackQueue.post(() -> notifyFailure(0, new IOException("No download for " + mDestinationPath)));
            return;
        }
        mDownload = download;
        download.start(this);
    }

    @Override
    public void cancel() {
        mCanceled = true;
        final IFileDownload download = mDownload;
        if (download != null) {
            download.cancel();
        }
    }

    private void notifyFailure(int code, Exception error) {
        final FileDownloadListener listener = mListener;
        if (!mCanceled && listener != null) {
            listener.onFailedDownload(this, code, error);
        }
    }

    /**
     * Puts the file at the destination and checks its size when the manifest gives one.
     */
    private void placeFile(String downloadedPath) throws IOException {
        final File downloaded = new File(downloadedPath);
        final File destination = new File(mDestinationPath);
        // Whatever path the inner download reports, it must name an existing file.
        if (!downloaded.isFile()) {
            throw new IOException("Downloaded file missing: " + downloadedPath);
        }
        // When the inner download already wrote to the destination, no copy is made and only the
        // size check below runs.
        if (!downloaded.getAbsoluteFile().equals(destination.getAbsoluteFile())) {
            final File working = new File(mWorkingPath);
            ensureParentExists(working);
            ensureParentExists(destination);
            // Copying to the working path first means a copy error or a size mismatch leaves the
            // destination untouched: with mSize 1024 and 1000 bytes copied, the exception is
            // thrown before the move.
            Files.copy(downloaded.toPath(), working.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try {
                if (mSize >= 0 && working.length() != mSize) {
                    throw new IOException("Size of " + mDestinationPath + " is " + working.length() + ", expected " + mSize);
                }
                Files.move(working.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a move the working file is gone, so this delete only removes a copy left
                // by a failed check or move.
                working.delete();
            }
        }
        // A negative mSize means no expected size, so both size checks are skipped.
        if (mSize >= 0 && destination.length() != mSize) {
            throw new IOException("Size of " + mDestinationPath + " is " + destination.length() + ", expected " + mSize);
        }
    }

    private static void ensureParentExists(File file) throws IOException {
        final File parent = file.getAbsoluteFile().getParentFile();
        // isDirectory is checked again because mkdirs returns false when the folder appeared in
        // the meantime.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Unable to create folder " + parent);
        }
    }

    @Override
    public void onStart(IFileDownload fileDownload) {
        final FileDownloadListener listener = mListener;
        if (!mCanceled && listener != null) {
            listener.onStart(this);
        }
    }

    @Override
    public void onDownloadProgress(IFileDownload fileDownload, long bytesDownloaded, long totalBytes) {
        final FileDownloadListener listener = mListener;
        if (!mCanceled && listener != null) {
            listener.onDownloadProgress(this, bytesDownloaded, totalBytes);
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int size) {
        // Copying and size checks read and write the disk, so they run on the file system executor
        // instead of the thread that delivered the success.
        mFileSystemExecutor.execute(() -> {
            if (mCanceled) {
                return;
            }
            try {
                placeFile(path);
            } catch (IOException e) {
                mCallbackQueue.post(() -> notifyFailure(0, e));
                return;
            }
            // The size is read on the file system executor, so the posted callback does no disk
            // access.
            final int placedSize = (int) new File(mDestinationPath).length();
            mCallbackQueue.post(() -> {
                final FileDownloadListener listener = mListener;
                if (!mCanceled && listener != null) {
                    listener.onSucceedDownloadToPath(this, mDestinationPath, placedSize);
                }
            });
        });
    }

    /**
     * Unlike a success, a failure is forwarded on the thread the inner download reports on, not
     * posted to the callback queue.
     */
    @Override
    public void onFailedDownload(IFileDownload fileDownload, int code, Exception error) {
        notifyFailure(code, error);
    }
}
