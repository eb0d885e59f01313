/*
 * Serves book metadata keyed by Guid from per-item JSON files in a cache directory and from a
 * batched network download, and delivers results on the main executor. Cache reads run on the
 * background scheduler. The LOCAL path reads the cache first and sends only the missing Guids to
 * the network, while the NETWORK path skips the cache. Formats listed in otherFormatGuids are
 * loaded with their parent, and single-book disk reads may merge them into a CombinedBookMetadata
 * of an audio format and an epub or edition format. The download is given a function that maps
 * each Guid to its cache file, and removeCachedMetadata deletes those files.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.booklibraryui.feed.RecommendationsSerializer
import fi.selbenix.booklibraryui.feed.SourcePreference
import fi.selbenix.booklibraryui.library.metadataWithOtherFormats
import fi.selbenix.common.DateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.Date
import java.util.concurrent.Executor
import kotlinx.serialization.json.Json

class BookMetadataProvider(
    private val prefixUrl: URL,
    cacheDirectory: File,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    debugNetworking: IUrlDownloadQueue,
    private val networkStateProvider: NetworkStateProvider
) {
    private val cacheDir: File = cacheDirectory
    private val downloadQueue: IUrlDownloadQueue = debugNetworking
    private val urlSingleFactory: UrlSingleFactory
    private val backgroundScheduler: Scheduler
    private val mainScheduler: Scheduler
    private val jsonSerialization: Json

    /**
     * Directory creation is only queued on the background executor, so the constructor returns
     * before the directory exists.
     */
    init {
        // Create the cache directory on the background thread
        backgroundExecutor.execute {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
        }
        urlSingleFactory = UrlSingleFactory.make(downloadQueue)
        backgroundScheduler = Schedulers.from(backgroundExecutor)
        mainScheduler = Schedulers.from(mainExecutor)
        // This one Json instance decodes the cache files and is also handed to each download, so
        // both sides use the same contextual serializers.
        jsonSerialization = JsonSerialization.create {
            contextual(Date::class, DateSerializer())
            contextual(RecommendationsRequests::class, RecommendationsSerializer)
            contextual(Metadata::class, MetadataSerializer)
        }
    }

    /**
     * Any error, including a failed lookup or an empty merged result, becomes an empty Optional
     * instead of an error signal.
     */
    fun anySourceMetadata(guid: Guid): Single<Optional<Metadata?>> =
        anySourceMetadata(listOf(guid))
            .map { Optional<Metadata?>(mergeMetadataToList(it.items.values).first()) }
            .onErrorReturn { Optional(null) }
            .observeOn(mainScheduler)

    fun localMetadata(guid: Guid): Single<Optional<Metadata?>> =
        Single.just(guid)
            .observeOn(backgroundScheduler)
            .map {
                // requireCombined = false means a book whose formats cannot be paired still yields
                // its parent metadata, and a missing file yields an empty Optional.
                Optional<Metadata?>(loadCombinedMetadataFromDisk(guid, requireCombined = false))
            }
            .observeOn(mainScheduler)

    /**
     * For example, fetching A, B and C with only A cached downloads B and C. On success the result
     * holds A plus the downloaded items and the download's not-found Guids. On failure it holds
     * only A and raises no error. The disk read is deferred until subscription.
     */
    private fun anySourceMetadata(
        itemsToFetch: Collection<Guid>
    ): Single<MultiMetadataResult> =
        Single.just(Unit).flatMap { localMetadata(itemsToFetch) }
            .flatMap { localItems ->
                val remainingItems = itemsToFetch - localItems.keys
                Log.debug { "got ${localItems.keys.count()} local items, ${remainingItems.count()} remaining" }
                if (remainingItems.isNotEmpty()) {
                    remoteMetadata(remainingItems).map { remoteMetadataResult ->
                        when (remoteMetadataResult) {
                            is RemoteMetadataResult.Success -> MultiMetadataResult(
                                localItems + remoteMetadataResult.downloadResult.items,
                                notFoundGuids = remoteMetadataResult.downloadResult.notFound
                            )

                            is RemoteMetadataResult.Failure -> MultiMetadataResult(localItems)
                        }
                    }
                } else {
                    Single.just(MultiMetadataResult(localItems))
                }
            }

    /**
     * Runs on the background scheduler and does not switch back, so downstream steps continue
     * there. If the same Guid loads twice, associateBy keeps the last one.
     */
    private fun localMetadata(
        itemsToFetch: Collection<Guid>
    ): Single<Map<Guid, Metadata>> =
        Single.just(Unit).observeOn(backgroundScheduler)
            .map {
                metadataWithOtherFormats(itemsToFetch) { loadMetadataFromDisk(it) }.associateBy { it.guid }
            }

    private fun loadCombinedMetadataFromDisk(
        guid: Guid,
        requireCombined: Boolean
    ): Metadata? {
        val parentMetadata = loadMetadataFromDisk(guid) ?: return null
        // Non-book metadata, and books without other formats, are returned without combining.
        if (parentMetadata !is BookMetadata || !parentMetadata.hasOtherFormats) {
            return parentMetadata
        }
        // Format files that are missing are dropped silently, and ones that decode to something
        // other than BookMetadata are dropped with a warning.
        val otherFormatMetadata = parentMetadata.otherFormatGuids.mapNotNull {
            val loadedMetadata = loadMetadataFromDisk(it)
            (loadedMetadata as? BookMetadata)
                ?: run {
                    if (loadedMetadata != null) {
                        Log.warn { "Unexpected metadata: $loadedMetadata" }
                    }
                    null
                }
        }
        // The parent is first in the set, so it wins both searches when it has the matching
        // format.
        val allFormats = setOf(parentMetadata) + otherFormatMetadata
        // Combine the audio format with the epub/edition format; fall back when either is missing
        return try {
            // first throws when no format has audio, or none has epub or edition, and the catch
            // below handles that case.
            CombinedBookMetadata(
                allFormats.first { it.hasAudio },
                allFormats.first { it.hasEpub || it.hasEdition }
            )
        } catch (e: Throwable) {
            Log.warn(e)
            // With requireCombined, an unpaired book gives null instead of the parent alone.
            if (!requireCombined) parentMetadata else null
        }
    }

    private fun loadMetadataFromDisk(guid: Guid): Metadata? {
        // A missing file gives null, and a file whose JSON fails to decode is logged and also
        // gives null.
        val metadataString = Helpers.loadStringFromDisk(metadataFile(guid)) ?: return null
        return try {
            jsonSerialization.decodeFromString(MetadataSerializer, metadataString)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
    }

    fun metadata(
        guids: Collection<Guid>,
        sourcePreference: SourcePreference = SourcePreference.LOCAL
    ): Single<MultiMetadataResult> =
        Single.just(Unit).flatMap {
            Log.debug { "$sourcePreference, guid count: ${guids.size}" }
            when (sourcePreference) {
                // A download failure is rethrown here, so NETWORK callers get an error, while
                // LOCAL callers silently get only the cached items.
                SourcePreference.NETWORK ->
                    remoteMetadata(guids).map { remote ->
                        when (remote) {
                            is RemoteMetadataResult.Success ->
                                MultiMetadataResult(
                                    items = remote.downloadResult.items,
                                    notFoundGuids = remote.downloadResult.notFound
                                )
                            is RemoteMetadataResult.Failure ->
                                throw remote.error
                        }
                    }
                SourcePreference.LOCAL -> anySourceMetadata(guids)
            }
        }.observeOn(mainScheduler)

    /**
     * The file name is the Guid's string form followed by .json, and the download also writes
     * through this mapping.
     */
    private fun metadataFile(guid: Guid): File {
        return File(cacheDir, "$guid.json")
    }

    private fun remoteMetadata(
        itemsToFetch: Collection<Guid>
    ): Single<RemoteMetadataResult> {
        // The connection is checked when this method is called, not when the Single is subscribed.
        if (!networkStateProvider.isInternetConnectionAvailable) {
            return Single.just(
                RemoteMetadataResult.Failure(Exception("no internet connection"))
            )
        }
        // An empty request returns an empty success without any network call.
        if (itemsToFetch.isEmpty()) {
            return Single.just(
                RemoteMetadataResult.Success(
                    MultiMetadataDownloadResult.empty()
                )
            )
        }
        return Single.just(Unit)
            .flatMap {
                BookMultiMetadataDownload(
                    urlSingleFactory = urlSingleFactory,
                    prefixUrl = prefixUrl,
                    guidsToDownload = itemsToFetch,
                    json = jsonSerialization
                ) {
                    metadataFile(it)
                }.download()
            }
            .observeOn(backgroundScheduler)
            .map<RemoteMetadataResult> { result -> RemoteMetadataResult.Success(result) }
            .onErrorReturn { RemoteMetadataResult.Failure(it) }
    }

    /**
     * Emits up to two values, the DISK result (possibly null) and then the NETWORK result, and
     * then completes. A network failure ends the stream with onError. The chain starts immediately
     * and a PublishSubject does not replay, so a subscriber only sees values emitted after it
     * subscribes.
     */
    fun localAndRemoteMetadata(guid: Guid): Observable<MetadataResult> {
        val resultSubject = PublishSubject.create<MetadataResult>()

        Single.just(Unit)
            .observeOn(backgroundScheduler)
            .map { Optional(loadCombinedMetadataFromDisk(guid, requireCombined = true)) }
            .observeOn(mainScheduler)
            .map {
                resultSubject.onNext(MetadataResult(it.value, ResultSource.DISK))
                it
            }
            .observeOn(backgroundScheduler)
            .flatMap {
                // The NETWORK preference bypasses the cache, so a failed download errors the
                // subject instead of falling back to disk.
                metadata(listOf(guid), SourcePreference.NETWORK)
            }
            .map { Optional(mergeMetadataToList(it.items.values).firstOrNull()) }
            .observeOn(mainScheduler)
            .subscribeBy(
                onSuccess = {
                    resultSubject.onNext(MetadataResult(it.value, ResultSource.NETWORK))
                    resultSubject.onComplete()
                },
                onError = { resultSubject.onError(it) }
            )

        return resultSubject
    }

    /**
     * Deletion runs asynchronously. The result of each delete is not checked, so a Guid with no
     * cached file is simply skipped.
     */
    fun removeCachedMetadata(guids: Collection<Guid>) {
        backgroundExecutor.execute {
            guids.forEach {
                metadataFile(it).delete()
            }
        }
    }
}
