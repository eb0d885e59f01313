/*
 * Builds the audio layer's objects in dependency order. First come the download manager and its
 * cache, then the readers that stream from them. Licences, track states and stores are built on
 * top of those, and the library comes last. One single-thread executor is shared by the licence
 * store, the media item provider and the notification builder. The Provider slots are filled only
 * at the end, so code that reads them sees the pieces only after this function has run.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.shared.TokenProvider
import java.io.File
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json

/**
 * Builds the audio layer: the offline download manager and its cache, playback URL and licence
 * handling, the track and cover stores and the audiobook library over them; hands the pieces the
 * player needs to [Provider] and configures [Blur].
 */
fun createAudiobookLibrary(
    context: Context,
    adManager: AdManager,
    tokenProvider: TokenProvider,
    urlProvider: ExternalUrlProvider,
    downloadQueue: IUrlDownloadQueue,
    downloadFactory: UrlDownloadFactory,
    jsonSerialization: Json,
): AudiobookLibrary {
    // The objects built here are long-lived, so they get the application context and not the
    // caller's context.
    val appContext = context.applicationContext
    // Tracks, licences, covers and metadata each live in their own subdirectory under this root.
    val rootDirectory = File(appContext.filesDir, "richie-audiobooks")
    val mainThreadExecutor = ExecutorPool.uiExecutor
    val fileSystemExecutor = ExecutorPool.fsExecutor
    // Tasks submitted to this executor from any of its users run one at a time, in the order they
    // were submitted.
    val backgroundExecutor = Executors.newSingleThreadExecutor()

    // The download manager, the HTTP data source factory used by both streaming and DRM, and the
    // cache that the downloads fill.
    val (downloadManager, httpDataSourceFactory, cache) =
        DownloadManagerFactory.create(appContext, File(rootDirectory, "tracks"))
    // Streaming reads downloaded parts from the cache but writes nothing into it: the cache holds
    // only what the download manager put there.
    val cacheDataSourceFactory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(DefaultDataSource.Factory(appContext, httpDataSourceFactory))
        .setCacheWriteDataSinkFactory(null)

    val playbackUrlFetch = PlaybackUrlFetch(downloadQueue)
    val drmSessionManagerFactory = DrmSessionManagerFactory(urlProvider, httpDataSourceFactory)
    val offlineLicenseStore = OfflineLicenseStore(
        appContext,
        File(rootDirectory, "licenses"),
        cacheDataSourceFactory,
        drmSessionManagerFactory,
        tokenProvider,
        backgroundExecutor,
        mainThreadExecutor,
        UrlAsyncFactory(downloadQueue),
    )
    val offlineTrackManager = OfflineTrackManager(downloadManager, playbackUrlFetch, offlineLicenseStore, UiScheduler.scheduler)
    // Track states combine what the download index has stored with the live events of the offline
    // track manager.
    val trackStates = TrackStates(downloadManager.downloadIndex, offlineTrackManager.offlineTrackEvents)

    // The temporary cover download directory is in the cache directory and is created up front;
    // mkdirs leaves an existing directory as it is.
    val coverDownloadDirectory = File(appContext.cacheDir, "audiobook-cover-downloads").also { it.mkdirs() }
    val coverImageStore = CoverImageStore(appContext, File(rootDirectory, "covers"), coverDownloadDirectory, downloadQueue)
    val trackMetadataStore = TrackMetadataStore(
        File(rootDirectory, "track-metadata"),
        File(rootDirectory, "album-metadata"),
        fileSystemExecutor,
        jsonSerialization,
    )
    // The track store is told when the licence store force-renews a licence.
    val trackStore = TrackStore(
        trackStates,
        trackMetadataStore,
        coverImageStore,
        offlineTrackManager,
        offlineLicenseStore.licenseForceRenewed,
    )
    val audiobookFactory = AudiobookFactory(trackStore, coverImageStore)
    // Covers were once named by album guid in a directory of their own; only an install that still
    // has it needs the migration (a store over it would create the directory).
    val legacyCoverDirectory = File(rootDirectory, "cover-images")
    // Migrations stays null when the legacy directory is missing, and the library gets that null.
    val migrations = if (legacyCoverDirectory.exists()) {
        Migrations(
            CoverImageStore(appContext, legacyCoverDirectory, coverDownloadDirectory, downloadQueue),
            legacyCoverDirectory,
            coverImageStore,
        )
    } else {
        null
    }
    val audiobookLibrary = AudiobookLibrary(
        rootDirectory,
        audiobookFactory,
        fileSystemExecutor,
        mainThreadExecutor,
        appContext,
        trackStore,
        migrations,
    )
    // Each player analytics event also reaches the billing logger, which uses the ad manager.
    audiobookLibrary.addPlayerAnalyticsEventListener(BillingAnalyticsLogger(adManager))

    val mediaItemProvider = MediaItemProvider(
        trackStore,
        downloadManager.downloadIndex,
        playbackUrlFetch,
        offlineLicenseStore,
        backgroundExecutor,
        cacheDataSourceFactory,
    )
    val playingNotificationBuilder = PlayingNotificationBuilder(mainThreadExecutor, backgroundExecutor, coverImageStore)

    // Blur does its work on the background executor and hands results back on the main thread
    // executor.
    Blur.configure(mainThreadExecutor, backgroundExecutor)

    // These objects are published only after every one of them has been built.
    Provider.audiobookLibrary.set(audiobookLibrary)
    Provider.coverImageStore.set(coverImageStore)
    Provider.playingNotificationBuilder.set(playingNotificationBuilder)
    Provider.mediaItemProvider.set(mediaItemProvider)
    Provider.cacheDataSourceFactory.set(cacheDataSourceFactory)
    Provider.drmSessionManagerFactory.set(drmSessionManagerFactory)
    Provider.offlineLicenseStore.set(offlineLicenseStore)
    return audiobookLibrary
}
