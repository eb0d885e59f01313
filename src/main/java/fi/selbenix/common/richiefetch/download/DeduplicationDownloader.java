/*
 * Wraps another file download factory so that requests for the same hash share one underlying
 * download. Each Request joins a SharedDownload kept in mActiveDownloads by hash. The first
 * request creates it and starts the inner download to a file named after the hash. Progress
 * reaches the waiting requests directly. On success the file is checked on the file system
 * executor and the results are posted to the callback queue, while a failure is delivered on the
 * thread the inner download reports from. The lock of mActiveDownloads guards the map and every
 * request list.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

/**
 * Downloads each hash once into the downloaded files folder, however many requests for it run at
 * the same time, and checks the file against its sha256 before any request sees it. A file that
 * doesn't match is deleted and every request for it fails.
 */
public class DeduplicationDownloader implements IManifestFileDownloadFactory {

    /**
     * Exactly 64 hex characters of either case; any other hash is not checked.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-fA-F]{64}");

    private final IManifestFileDownloadFactory mFileDownloadFactory;
    private final String mDownloadedFilesFolderPath;
    private final Executor mFileSystemExecutor;
    /**
     * Only results of the hash check are posted here; the other callbacks are called directly.
     */
    private final RunnableQueue mCallbackQueue;

    /**
     * Downloads in progress, by hash.
     */
    private final Map<String, SharedDownload> mActiveDownloads = new HashMap<>();

    public DeduplicationDownloader(IManifestFileDownloadFactory fileDownloadFactory,
                                   String downloadedFilesFolderPath,
                                   Executor fileSystemExecutor,
                                   RunnableQueue callbackQueue) {
        mFileDownloadFactory = fileDownloadFactory;
        mDownloadedFilesFolderPath = downloadedFilesFolderPath;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * The file arrives at a path named after the hash in the downloaded files folder, which the
     * listener gets in onSucceedDownloadToPath; destinationPath is not used.
     */
    @Override
    public IFileDownload getFileDownload(String uri, String hash, long size, String destinationPath, boolean overwriteExistingData) {
        // Nothing starts until start(). size and overwriteExistingData matter only if this request
        // is the first for its hash, since later requests join the download that already exists.
        return new Request(uri, hash, size, overwriteExistingData);
    }

    /**
     * True when hash is not a sha256 (such as the URL based hashes of news images, which can't be
     * checked), or when the file's sha256 is hash.
     */
    static boolean fileMatchesHash(File file, String hash) throws IOException {
        // A 40-character hash, for example, fails the pattern and passes unchecked.
        if (!SHA256_PATTERN.matcher(hash).matches()) {
            return true;
        }
        // Lowercased because sha256OfFile produces lowercase hex, so an uppercase expected hash
        // still matches.
        return hash.toLowerCase(Locale.ROOT).equals(sha256OfFile(file));
    }

    private static String sha256OfFile(File file) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Converted to IOException so that callers treat it like a read failure: the file is
            // discarded and the requests fail.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            // Reads in 64 KiB chunks, so a large file is hashed without being loaded whole.
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        final StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two zero-padded lowercase digits per byte: the 32 digest bytes give 64 characters,
            // the form SHA256_PATTERN accepts.
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    /**
     * Equal hashes give the same file, so all requests for a hash see one path; for example, "a/b"
     * becomes "a_b".
     */
    private File fileForHash(String hash) {
        // The hash names the file, so characters that could leave the folder are replaced.
        return new File(mDownloadedFilesFolderPath, hash.replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    private void startRequest(Request request) {
        final SharedDownload sharedDownload;
        final boolean isNew;
        // Lookup, creation and joining happen under one lock, so two concurrent requests for one
        // hash can't both create a download.
        synchronized (mActiveDownloads) {
            final SharedDownload existing = mActiveDownloads.get(request.mHash);
            isNew = existing == null;
            sharedDownload = isNew ? new SharedDownload(request) : existing;
            if (isNew) {
                mActiveDownloads.put(request.mHash, sharedDownload);
            }
            // Joined before the inner download starts, so even its first callbacks include this
            // request.
            sharedDownload.mRequests.add(request);
        }
        request.mSharedDownload = sharedDownload;
        if (isNew) {
            // Started outside the lock, so the lock isn't held during the call into the inner
            // download.
            sharedDownload.start();
        }
    }

    private void cancelRequest(Request request) {
        final SharedDownload sharedDownload = request.mSharedDownload;
        if (sharedDownload == null) {
            // A request cancelled before start never joined a shared download.
            return;
        }
        // The shared download stops only when no request waits for it any more.
        boolean cancelShared = false;
        synchronized (mActiveDownloads) {
            sharedDownload.mRequests.remove(request);
            // The identity check skips a download that finish already removed or that a newer
            // download of the same hash replaced, so neither gets cancelled here.
            if (sharedDownload.mRequests.isEmpty() && mActiveDownloads.get(sharedDownload.mHash) == sharedDownload) {
                mActiveDownloads.remove(sharedDownload.mHash);
                cancelShared = true;
            }
        }
        if (cancelShared) {
            // Cancelled outside the lock, as in startRequest.
            sharedDownload.cancel();
        }
    }

    private class Request implements IFileDownload {
        private final String mUri;
        private final String mHash;
        private final long mSize;
        private final boolean mOverwriteExistingData;

        @Nullable
        private FileDownloadListener mListener;
        @Nullable
        private volatile SharedDownload mSharedDownload;
        /**
         * Volatile because cancel may run on another thread than the deliveries that read it;
         * later deliveries skip this request.
         */
        private volatile boolean mCanceled = false;

        Request(String uri, String hash, long size, boolean overwriteExistingData) {
            mUri = uri;
            mHash = hash;
            mSize = size;
            mOverwriteExistingData = overwriteExistingData;
        }

        @Override
        public void start(FileDownloadListener listener) {
            // A cancelled request can't be started, so a cancel that comes before start is final.
            if (mCanceled) {
                return;
            }
            // Set before joining, so the shared download's first callbacks find a listener.
            mListener = listener;
            startRequest(this);
        }

        @Override
        public void cancel() {
            mCanceled = true;
            cancelRequest(this);
        }
    }

    private class SharedDownload implements FileDownloadListener {
        private final String mHash;
        private final File mFile;
        /**
         * Created once, from the first request, and writes to the file for the hash.
         */
        private final IFileDownload mDownload;
        /**
         * Requests waiting for this download; guarded by the lock of mActiveDownloads.
         */
        private final List<Request> mRequests = new ArrayList<>();

        SharedDownload(Request firstRequest) {
            mHash = firstRequest.mHash;
            mFile = fileForHash(mHash);
            mDownload = mFileDownloadFactory.getFileDownload(
                    firstRequest.mUri,
                    mHash,
                    firstRequest.mSize,
                    mFile.getAbsolutePath(),
                    firstRequest.mOverwriteExistingData);
        }

        void start() {
            mDownload.start(this);
        }

        void cancel() {
            mDownload.cancel();
        }

        private List<Request> waitingRequests() {
            synchronized (mActiveDownloads) {
                // A copy, so listeners run without the lock and may cancel requests meanwhile.
                return new ArrayList<>(mRequests);
            }
        }

        private List<Request> finish() {
            synchronized (mActiveDownloads) {
                // Removed only while still registered for the hash, so a newer download of the
                // same hash stays.
                if (mActiveDownloads.get(mHash) == this) {
                    mActiveDownloads.remove(mHash);
                }
                final List<Request> requests = new ArrayList<>(mRequests);
                // After this, the waiting requests are reached only through the returned copy.
                mRequests.clear();
                return requests;
            }
        }

        @Override
        public void onStart(IFileDownload fileDownload) {
            for (Request request : waitingRequests()) {
                // Skips requests cancelled since the copy was taken.
                if (!request.mCanceled && request.mListener != null) {
                    request.mListener.onStart(request);
                }
            }
        }

        @Override
        public void onDownloadProgress(IFileDownload fileDownload, long bytesDownloaded, long totalBytes) {
            for (Request request : waitingRequests()) {
                if (!request.mCanceled && request.mListener != null) {
                    request.mListener.onDownloadProgress(request, bytesDownloaded, totalBytes);
                }
            }
        }

        @Override
        public void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int size) {
            // Hashing reads the whole file, so it runs on the file system executor rather than on
            // the thread that reported success.
            mFileSystemExecutor.execute(() -> {
                final File file = new File(path);
                Exception error = null;
                try {
                    // A mismatch and a read error are handled alike: the file is deleted and each
                    // waiting request fails.
                    if (!fileMatchesHash(file, mHash)) {
                        error = new IOException("sha256 of " + path + " does not match " + mHash);
                    }
                } catch (IOException e) {
                    error = e;
                }
                if (error != null) {
                    Log.error("Discarding downloaded file: " + error.getMessage());
                    if (!file.delete()) {
                        Log.error("error deleting : " + path);
                    }
                }
                final Exception failure = error;
                // The entry is removed before results are posted, so a request for the same hash
                // arriving now starts a fresh download.
                final List<Request> requests = finish();
                mCallbackQueue.post(() -> {
                    for (Request request : requests) {
                        if (request.mCanceled || request.mListener == null) {
                            continue;
                        }
                        if (failure == null) {
                            request.mListener.onSucceedDownloadToPath(request, path, size);
                        } else {
                            // Code 0, since the failure was found after the transfer and the inner
                            // download gave no code for it.
                            request.mListener.onFailedDownload(request, 0, failure);
                        }
                    }
                });
            });
        }

        @Override
        public void onFailedDownload(IFileDownload fileDownload, int code, Exception error) {
            // Unlike success, failure skips mCallbackQueue and reaches listeners at once.
            final List<Request> requests = finish();
            for (Request request : requests) {
                if (!request.mCanceled && request.mListener != null) {
                    request.mListener.onFailedDownload(request, code, error);
                }
            }
        }
    }
}
