package fi.selbenix.richiefetch;

import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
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
import java.util.concurrent.Executors;

/**
 * Owns the manifest registry, the working directories and the queues, and builds the downloader
 * chain that every download goes through.
 */
public class Fetch {

    public ManifestRegistry mRegistry;
    public final AppdataNetworking mAppdataNetworking;
    public final Executor mFileSystemExecutor;
    public final File mBaseDir;
    public final File mTempDir;
    public final RunnableQueue mCallbackQueue;
    public final RunnableQueue mBackgroundQueue;
    public final RunnableQueue mCleanUpQueue;
    public IFileDownloadFactory mFileDownloadFactory;
    public File mDownloadedFilesDir;
    public File mPartialDownloadDir;
    public IManifestFileDownloadFactory mDeduplicationDownloader;
    public final List<UUID> mDownloadTokens = new ArrayList<>();

    public Fetch(File baseDir, File tempDir, AppdataNetworking appdataNetworking) {
        // The base directory must be set before initRegistry, which reads it.
        mBaseDir = baseDir;
        mTempDir = tempDir;
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = Executors.newSingleThreadExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();
        // initFolders must run before initDownloaders, which reads mDownloadedFilesDir immediately
        // and would otherwise fail with a null directory.
        initFolders();
        initDownloaders();
    }

    public Fetch(File baseDir, File tempDir, AppdataNetworking appdataNetworking, Executor fileSystemExecutor, RunnableQueue callbackQueue, RunnableQueue backgroundQueue, RunnableQueue cleanUpQueue, IFileDownloadFactory fileDownloadFactory) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
        mBackgroundQueue = backgroundQueue;
        mCleanUpQueue = cleanUpQueue;
        // May be null; getFileDownloadFactory then falls back to a FileDownloadFactory on the
        // background queue.
        mFileDownloadFactory = fileDownloadFactory;
        initFolders();
        initDownloaders();
    }

    /**
     * Without an injected factory, each call builds a new FileDownloadFactory; nothing is cached.
     */
    private IFileDownloadFactory getFileDownloadFactory() {
        if (mFileDownloadFactory != null) {
            return mFileDownloadFactory;
        } else {
            return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
        }
    }

    private void initDownloaders() {
        IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();
        // Inner layer: the partial file is named after fileName under PartiallyDownloadedFiles, so
        // requests with the same fileName use the same partial path.
        IManifestFileDownloadFactory manifestFactory = (remotePath, fileName, contentBytes, relativePath, allowPlainTextChanges) -> {
            ManifestFileDownload.DownloadFactory downloadFactory = () -> fileDownloadFactory.getFileDownload(remotePath, relativePath, allowPlainTextChanges);
            File partialFile = new File(mPartialDownloadDir, fileName);
            return new ManifestFileDownload(relativePath, partialFile.getAbsolutePath(), contentBytes, downloadFactory, mFileSystemExecutor, mCallbackQueue);
        };
        // The chain runs from the outer per-call wrapper, through deduplication and the
        // registry-backed disk check, to the inner factory above.
        DiskCheckingFileDownloadFactory diskCheckingFileDownloadFactory = new DiskCheckingFileDownloadFactory(manifestFactory, mRegistry, mFileSystemExecutor, mCallbackQueue);
        DeduplicationDownloader downloader = new DeduplicationDownloader(diskCheckingFileDownloadFactory, mDownloadedFilesDir.getAbsolutePath(), mFileSystemExecutor, mCallbackQueue);
        mDeduplicationDownloader = (remotePath, fileName, contentBytes, relativePath, allowPlainTextChanges) -> {
            ManifestFileDownload.DownloadFactory downloadFactory = () -> downloader.getFileDownload(remotePath, fileName, contentBytes, relativePath, allowPlainTextChanges);
            // A random name in the temp directory means concurrent requests for the same file
            // never write to the same partial file.
            File partialFile = new File(mTempDir, UUID.randomUUID().toString());
            return new ManifestFileDownload(relativePath, partialFile.getAbsolutePath(), contentBytes, downloadFactory, mFileSystemExecutor, mCallbackQueue);
        };
    }

    private void initFolders() {
        // The directories are only named here, not created.
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    private void initRegistry() {
        // The registry is stored at baseDir/Registry.store, and its paths are made relative to
        // baseDir.
        AtomicFileDataStore mRegistryStore = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
        RelativePathFactory mRelativePathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());
        mRegistry = new ManifestRegistry(mRegistryStore, mRelativePathFactory);
    }

    /**
     * Cleanup is scheduled only when this completion empties the list of active download tokens.
     */
    private void onCompleteDownload(UUID token) {
        mDownloadTokens.remove(token);
        if (mDownloadTokens.isEmpty()) {
            // 1000 * 60 * 10 = 600000 ms, so the cleanup waits ten minutes.
            mCleanUpQueue.postDelayed(1000 * 60 * 10, () -> {
                // Deletion runs on the file system executor, so it is queued behind the file work
                // already posted there.
                mFileSystemExecutor.execute(() -> {
                    if (!mDownloadTokens.isEmpty()) {return;}
                    deleteFolderContent(mTempDir);
                    deleteFolderContent(mPartialDownloadDir);
                });
            });
        }
    }

    /**
     * Removes the children but keeps dir itself. Nothing happens if dir is not a directory. A
     * failed deletion is logged, and the loop goes on with the next child.
     */
    public static void deleteFolderContent(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File child : files) {
                if (child.isDirectory() ? !Helpers.deleteDirectory(child) : !child.delete()) {
                    Log.error("error deleting : " + child.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Every started download holds a token until its completion callback removes it.
     */
    private Download startDownload(ManifestProvider manifestProvider, String targetFolderPath, Download.DownloadDelegate delegate, boolean allowPlainTextChanges) {
        DownloadSession session = new DownloadSession(mDeduplicationDownloader, targetFolderPath, allowPlainTextChanges);
        UUID token = UUID.randomUUID();
        // The token is added before start, so a download that completes during start still finds
        // its token to remove.
        mDownloadTokens.add(token);
        Download download = new Download(manifestProvider, session, () -> onCompleteDownload(token));
        download.start(delegate);
        return download;
    }

    /**
     * Starts downloading the files of an already available manifest.
     * @param manifest the manifest whose files are downloaded
     * @param filesDestinationFolderPath location to which the downloaded files are written
     * @param delegate delegate of the download
     * @param allowPlainTextChanges passed on to the download session
     * @return the started download
     */
    public Download startDownloadingManifest(Manifest manifest, String filesDestinationFolderPath, Download.DownloadDelegate delegate, boolean allowPlainTextChanges) {
        // Uses a manifest already in hand, so no network fetch happens before the file downloads.
        return startDownload(new ManifestDelegateProvider(new ManifestDelegateProvider.Delegate() {
            public boolean mCancelled;

            @Override
            public void cancel() {
                mCancelled = true;
            }

            @Override
            public void start(ManifestProvider.Completion completion) {
                // After cancel, start returns without calling completion.
                if (mCancelled) {return;}
                // The manifest is registered as ephemeral for the destination folder before
                // completion is reported.
                mRegistry.registerEphemeralManifest(manifest, filesDestinationFolderPath);
                completion.onComplete(manifest, true);
            }
        }), filesDestinationFolderPath, delegate, allowPlainTextChanges);
    }

    /**
     * Starts downloading the files of an already available manifest.
     * @param manifest the manifest whose files are downloaded
     * @param filesDestinationFolderPath location to which the downloaded files are written
     * @param delegate delegate of the download
     * @return the started download
     */
    public Download startDownloadingManifest(Manifest manifest, String filesDestinationFolderPath, Download.DownloadDelegate delegate) {
        return startDownloadingManifest(manifest, filesDestinationFolderPath, delegate, false);
    }

    /**
     * Downloads a manifest and then the files it lists.
     * @param manifestPath remote URL of the manifest file
     * @param manifestFilePath location to which the manifest file is written
     * @param filesDestinationFolderPath location to which the downloaded files are written
     * @param delegate delegate of the download
     * @param allowPlainTextChanges passed on to the file downloads
     * @return the started download, or null if the manifest download could not be created
     */
    public Download startDownloadingManifest(String manifestPath, String manifestFilePath, String filesDestinationFolderPath, Download.DownloadDelegate delegate, boolean allowPlainTextChanges) {
        // The manifest file itself skips deduplication and goes to a random name in the temp
        // directory, which the delayed cleanup later empties.
        IFileDownload fileDownload = getFileDownloadFactory().getFileDownload(manifestPath, new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath(), allowPlainTextChanges);
        // Returns before any token is registered, so no cleanup is triggered.
        if (fileDownload == null) {return null;}
        ManifestDownload manifestDownload = new ManifestDownload(fileDownload, manifestPath, manifestFilePath, mFileSystemExecutor, mCallbackQueue);
        return startDownload(new ManifestProvider() {
            @Override
            public void cancel() {
                manifestDownload.cancel();
            }

            @Override
            public void start(Completion completion) {
                manifestDownload.start((manifest, success) -> {
                    if (success) {
                        // Registers only on success, but completion is always reported with the
                        // success flag.
                        mRegistry.registerManifestFromPath(manifestFilePath, filesDestinationFolderPath);
                    }
                    completion.onComplete(manifest, success);
                });
            }
        }, filesDestinationFolderPath, delegate, allowPlainTextChanges);
    }

    /**
     * Downloads a manifest and then the files it lists.
     * @param manifestPath remote URL of the manifest file
     * @param manifestFilePath location to which the manifest file is written
     * @param filesDestinationFolderPath location to which the downloaded files are written
     * @param delegate delegate of the download
     * @return the started download, or null if the manifest download could not be created
     */
    public Download startDownloadingManifest(String manifestPath, String manifestFilePath, String filesDestinationFolderPath, Download.DownloadDelegate delegate) {
        return startDownloadingManifest(manifestPath, manifestFilePath, filesDestinationFolderPath, delegate, false);
    }

}
