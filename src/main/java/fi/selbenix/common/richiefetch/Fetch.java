/*
 * Downloads sets of files described by manifests into a base directory, reusing files already on
 * disk and sharing work between downloads that ask for the same content. Each constructor builds a
 * manifest registry stored in Registry.store, fixes two working folders and wires a chain of
 * download factories: partial-file download, disk check against the registry, deduplication, and a
 * per-request working file. The public startDownloadingManifest overloads get a manifest either
 * from an object already in hand or from a URL, register it in the registry, then hand it to
 * startDownload. startDownload runs a Download over a DownloadSession and tracks it with a token.
 * Ten minutes after the last tracked download completes, the temp and partial folders are emptied,
 * unless another download has started by then.
 */
package fi.selbenix.common.richiefetch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.common.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.Download;
import fi.selbenix.common.richiefetch.download.DownloadSession;
import fi.selbenix.common.richiefetch.download.FileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IFileDownload;
import fi.selbenix.common.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.common.richiefetch.download.ManifestDownload;
import fi.selbenix.common.richiefetch.download.ManifestFileDownload;
import fi.selbenix.common.richiefetch.download.ManifestProvider;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Fetch {

    private final File mBaseDir;
    private final File mTempDir;

    private final AppdataNetworking mAppdataNetworking;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private final RunnableQueue mBackgroundQueue;
    private final RunnableQueue mCleanUpQueue;

    /**
     * One random UUID per download started through startDownload, removed when that download
     * completes; an empty list is what allows the delayed cleanup to run.
     */
    private final List<UUID> mDownloadTokens = new ArrayList<>();

    /**
     * Left null by the three-argument constructor, in which case getFileDownloadFactory builds a
     * network-backed factory instead.
     */
    @Nullable
    private IFileDownloadFactory mFileDownloadFactory;

    private ManifestRegistry mRegistry;
    /**
     * Outermost factory of the chain built in initDownloaders; every DownloadSession created by
     * startDownload gets it.
     */
    private IManifestFileDownloadFactory mDeduplicationDownloader;

    private File mDownloadedFilesDir;
    private File mPartialDownloadDir;

    // Either by manifest object

    public Download startDownloadingManifest(final Manifest manifest,
                                             final String filesDestinationFolderPath,
                                             final Download.DownloadDelegate delegate,
                                             final boolean overwriteExistingDownload) {

        // The manifest is already in memory, so start only registers it as ephemeral against the
        // destination folder and reports success at once. A cancel that arrives before start makes
        // start do nothing, so the completion is never called.
        return startDownload(new ManifestDelegateProvider(new ManifestDelegateProvider.Delegate() {
            private boolean mCancelled;

            @Override
            public void cancel() {
                mCancelled = true;
            }

            @Override
            public void start(final ManifestProvider.Completion completion) {
                if (mCancelled) {
                    return;
                }

                mRegistry.registerEphemeralManifest(manifest, filesDestinationFolderPath);
                completion.onComplete(manifest, true);
            }
        }), filesDestinationFolderPath, delegate, overwriteExistingDownload);
    }

    public Download startDownloadingManifest(final Manifest manifest,
                                             final String filesDestinationFolderPath,
                                             final Download.DownloadDelegate delegate) {
        // Same as the five-argument form with overwriteExistingDownload set to false.
        return startDownloadingManifest(manifest, filesDestinationFolderPath, delegate, false);
    }

    // Or by manifest URL

    public Download startDownloadingManifest(final String manifestUrl,
                                             final String manifestFileDestinationPath,
                                             final String filesDestinationFolderPath,
                                             final Download.DownloadDelegate delegate,
                                             final boolean overwriteExistingDownload) {
        // The manifest file is fetched into a fresh UUID-named file in the temp folder, so two
        // manifest downloads cannot write to the same file; ManifestDownload deletes that file
        // after reading it.
        final IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();

        final IFileDownload manifestFileDownload = fileDownloadFactory.getFileDownload(
                manifestUrl,
                new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath(),
                overwriteExistingDownload
        );

        // When the factory gives no download, null is returned before any token is added or the
        // delegate is started.
        if (manifestFileDownload == null) {
            return null;
        }

        final ManifestDownload manifestDownload = new ManifestDownload(
                manifestFileDownload,
                manifestUrl,
                manifestFileDestinationPath,
                mFileSystemExecutor,
                mCallbackQueue
        );

        return startDownload(new ManifestProvider() {
            @Override
            public void cancel() {
                manifestDownload.cancel();
            }

            @Override
            public void start(ManifestProvider.Completion completion) {
                manifestDownload.start((manifest, success) -> {
                    // Only a successful manifest is registered, read back from the path
                    // ManifestDownload wrote it to; the result is passed on to the completion
                    // either way.
                    if (success) {
                        mRegistry.registerManifestFromPath(manifestFileDestinationPath, filesDestinationFolderPath);
                    }

                    completion.onComplete(manifest, success);
                });
            }
        }, filesDestinationFolderPath, delegate, overwriteExistingDownload);
    }

    public Download startDownloadingManifest(final String manifestUrl,
                                             final String manifestFileDestinationPath,
                                             final String filesDestinationFolderPath,
                                             final Download.DownloadDelegate delegate) {
        return startDownloadingManifest(
                manifestUrl,
                manifestFileDestinationPath,
                filesDestinationFolderPath,
                delegate,
                false
        );
    }

    /**
     * Default wiring: the shared file-system executor and three separate handler queues for
     * callbacks, background work and cleanup.
     */
    public Fetch(@NonNull File baseDir,
                 @NonNull File tempDir,
                 @NonNull AppdataNetworking networking) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        // initRegistry reads only mBaseDir, so it must run after mBaseDir is assigned, but may run
        // before the other fields are set.
        initRegistry();
        mAppdataNetworking = networking;
        mFileSystemExecutor = ExecutorPool.INSTANCE.getFsExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();

        // initFolders must run before initDownloaders, because DeduplicationDownloader is handed
        // mDownloadedFilesDir's path while it is being built.
        initFolders();
        initDownloaders();
    }

    public Fetch(@NonNull File baseDir,
                 @NonNull File tempDir,
                 @NonNull AppdataNetworking networking,
                 @NonNull Executor fileSystemExecutor,
                 @NonNull RunnableQueue callbackQueue,
                 @NonNull RunnableQueue backgroundQueue,
                 @NonNull RunnableQueue cleanUpQueue,
                 @NonNull IFileDownloadFactory fileDownloadFactory) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        initRegistry();
        mAppdataNetworking = networking;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
        mBackgroundQueue = backgroundQueue;
        mCleanUpQueue = cleanUpQueue;
        // Keeping the injected factory makes getFileDownloadFactory return it instead of building
        // a network-backed one.
        mFileDownloadFactory = fileDownloadFactory;

        initFolders();
        initDownloaders();
    }

    /**
     * Removes the folder's children but keeps the folder itself. A path that is not a directory is
     * left alone. A failed delete is logged and the loop goes on with the next entry.
     */
    private static void deleteFolderContent(File folder) {
        if (folder.isDirectory()) {
            for (File f : folder.listFiles()) {
                boolean success = f.isDirectory() ? Helpers.deleteDirectory(f) : f.delete();
                if (!success) {
                    Log.error("error deleting : " + f.getAbsolutePath());
                }
            }
        }
    }

    private IFileDownloadFactory getFileDownloadFactory() {
        // When nothing was injected, each call returns a new FileDownloadFactory on
        // mAppdataNetworking and mBackgroundQueue.
        final IFileDownloadFactory fileDownloadFactory = mFileDownloadFactory;
        if (fileDownloadFactory != null) {
            return fileDownloadFactory;
        }

        return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
    }

    private void initDownloaders() {
        final IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();

        // Downloads go through a partial download file named after the hash
        final IManifestFileDownloadFactory partialFileDownloadFactory = (uri, hash, size, destinationPath, overwriteExistingData) -> {
            // The inner download is made only when ManifestFileDownload asks for it through the
            // factory, not when the outer object is created.
            ManifestFileDownload.DownloadFactory factory = () -> fileDownloadFactory.getFileDownload(uri, destinationPath, overwriteExistingData);

            // The partial file is named by the content hash, so requests for the same hash share
            // one partial file; hash "h1" maps to <base>/PartiallyDownloadedFiles/h1.
            final File partialDownloadFile = new File(mPartialDownloadDir, hash);
            return new ManifestFileDownload(
                    destinationPath,
                    partialDownloadFile.getAbsolutePath(),
                    size,
                    factory,
                    mFileSystemExecutor,
                    mCallbackQueue);
        };

        // Setting to copy file from disk on disk present or download one if needed
        final DiskCheckingFileDownloadFactory diskTestFileDownloadFactory = new DiskCheckingFileDownloadFactory(
                partialFileDownloadFactory,
                mRegistry,
                mFileSystemExecutor,
                mCallbackQueue
        );

        // Setting to simultaneous downloads registry if necessary
        final DeduplicationDownloader deduplicationDownloader = new DeduplicationDownloader(
                diskTestFileDownloadFactory,
                mDownloadedFilesDir.getAbsolutePath(),
                mFileSystemExecutor,
                mCallbackQueue
        );

        // Every request gets its own UUID-named working file in the temp folder, even when two
        // requests share a hash, while the deduplicating downloader behind it shares the actual
        // transfer.
        mDeduplicationDownloader = (uri, hash, size, destinationPath, overwriteExistingData) -> {
            ManifestFileDownload.DownloadFactory factory = () -> deduplicationDownloader.getFileDownload(uri, hash, size, destinationPath, overwriteExistingData);

            final File priorizedWorkingFile = new File(mTempDir, UUID.randomUUID().toString());
            return new ManifestFileDownload(
                    destinationPath,
                    priorizedWorkingFile.getAbsolutePath(),
                    size,
                    factory,
                    mFileSystemExecutor,
                    mCallbackQueue
            );
        };
    }

    private void initFolders() {
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    private void initRegistry() {
        final AtomicFileDataStore dataStore = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
        final RelativePathFactory relativePathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());
        mRegistry = new ManifestRegistry(dataStore, relativePathFactory);
    }

    /**
     * Example: downloads A and B are running. A completes, B's token remains, and nothing is
     * scheduled. B completes, the list is empty, and a task is posted 600000 ms (10 min) later. If
     * C started in between, the task finds C's token and returns without deleting.
     */
    private void onCompleteDownload(UUID completedToken) {
        mDownloadTokens.remove(completedToken);

        if (mDownloadTokens.isEmpty()) {
            final long delay = 10 * 60 * 1000; // 10 min
            mCleanUpQueue.postDelayed(delay, () -> {
                if (!mDownloadTokens.isEmpty()) {
                    return;
                }
                // The deletion runs on the file-system executor, not on the cleanup queue.
                mFileSystemExecutor.execute(() -> {
                    deleteFolderContent(mTempDir);
                    deleteFolderContent(mPartialDownloadDir);
                });
            });
        }
    }

    private Download startDownload(final ManifestProvider manifestProvider,
                                   final String filesDestinationFolderPath,
                                   final Download.DownloadDelegate delegate,
                                   final boolean overwriteExistingDownload) {
        final DownloadSession downloadSession = new DownloadSession(
                mDeduplicationDownloader,
                filesDestinationFolderPath,
                overwriteExistingDownload);

        // The token is added before download.start. A provider that completes at once, such as the
        // in-memory manifest one, can then remove it without the list ever missing it.
        final UUID downloadToken = UUID.randomUUID();
        mDownloadTokens.add(downloadToken);

        final Runnable completion = () -> onCompleteDownload(downloadToken);

        final Download download = new Download(manifestProvider, downloadSession, completion);
        download.start(delegate);

        return download;
    }
}
