package fi.selbenix.common.richiefetch.download;

import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Before downloading, looks in the registry for files of other manifests with the same hash and
 * copies one of them when it is on disk and matches the hash. Otherwise the download of the wrapped
 * factory runs. With overwriteExistingData, files on disk are not reused.
 */
public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory {

    private final IManifestFileDownloadFactory mFileDownloadFactory;
    private final ManifestRegistry mRegistry;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public DiskCheckingFileDownloadFactory(IManifestFileDownloadFactory fileDownloadFactory,
                                           ManifestRegistry registry,
                                           Executor fileSystemExecutor,
                                           RunnableQueue callbackQueue) {
        mFileDownloadFactory = fileDownloadFactory;
        mRegistry = registry;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String uri, String hash, long size, String destinationPath, boolean overwriteExistingData) {
        final IFileDownload fallbackDownload = mFileDownloadFactory.getFileDownload(uri, hash, size, destinationPath, overwriteExistingData);
        if (overwriteExistingData) {
            return fallbackDownload;
        }
        return new IFileDownload() {
            @Nullable
            private IFileDownload mDownload;
            private boolean mCanceled = false;

            @Override
            public void start(FileDownloadListener listener) {
                // The registry lookup and the hash checks read the disk, so they run on the file
                // system executor.
                mFileSystemExecutor.execute(() -> {
                    final List<String> paths = matchingPaths(hash, size, destinationPath);
                    final IFileDownload download;
                    synchronized (this) {
                        if (mCanceled) {
                            return;
                        }
                        download = new DiskCheckingManifestDownload(paths, destinationPath, fallbackDownload, mFileSystemExecutor, mCallbackQueue);
                        mDownload = download;
                    }
                    download.start(listener);
                });
            }

            @Override
            public void cancel() {
                final IFileDownload download;
                synchronized (this) {
                    mCanceled = true;
                    download = mDownload;
                }
                if (download != null) {
                    download.cancel();
                } else {
                    fallbackDownload.cancel();
                }
            }
        };
    }

    /**
     * The registry tells where files with this hash should be; a path counts only if its file is
     * there with the right size and content.
     */
    private List<String> matchingPaths(String hash, long size, String destinationPath) {
        final List<String> paths = new ArrayList<>();
        final File destination = new File(destinationPath).getAbsoluteFile();
        for (String path : mRegistry.getPathsForHash(hash)) {
            final File file = new File(path).getAbsoluteFile();
            if (file.equals(destination) || !file.isFile() || (size >= 0 && file.length() != size)) {
                continue;
            }
            try {
                if (DeduplicationDownloader.fileMatchesHash(file, hash)) {
                    paths.add(path);
                }
            } catch (IOException e) {
                Log.warn("Unable to check file " + path + ": " + e.getMessage());
            }
        }
        return paths;
    }
}
