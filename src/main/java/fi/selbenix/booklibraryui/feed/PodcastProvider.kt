/*
 * Keeps podcast metadata for each guid as JSON files in a cache directory and serves it through a
 * per-guid subject that first gets the copy on disk and then a fresh copy from the network. The
 * remote fetch is an etag-conditional download into a temporary file that is renamed over the
 * final file on success, and the final file is then read again from disk. The `podcasts` and
 * `networkRequests` maps hold the per-guid subjects and the shared in-flight downloads. Etags live
 * in SharedPreferences and are removed whenever the disk copy is absent, cannot be decoded or
 * could not be moved into place, so that the next download is not conditional.
 */
package fi.selbenix.booklibraryui.feed

import android.content.SharedPreferences
import android.net.Uri
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import kotlinx.serialization.json.Json

class PodcastProvider(
    cacheDirectory: File,
    private val prefixUrl: URL,
    debugNetworking: UrlDownloadFactory,
    networking: IUrlDownloadQueue,
    etagSettings: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider,
    json: Json,
    mainExecutor: Executor,
) {
    private val podcastMetadataDir: File = cacheDirectory
    private val downloadFactory: UrlDownloadFactory = debugNetworking
    private val downloadQueue: IUrlDownloadQueue = networking
    private val preferences: SharedPreferences = etagSettings
    private val jsonSerialization: Json = json
    private val mainScheduler = Schedulers.from(mainExecutor)

    /**
     * One subject per guid, holding the last podcast so that later callers of podcast() skip the
     * disk read; the entry is removed if a lookup ends with nothing emitted.
     */
    private val podcasts = mutableMapOf<Guid, BehaviorSubject<Podcast>>()
    /**
     * In-flight remote fetches keyed by guid, so concurrent callers share one download instead of
     * starting several.
     */
    private val networkRequests = mutableMapOf<Guid, Single<Optional<Podcast>>>()

    /**
     * Returns at once while the lookup runs in the background: disk read on the io scheduler
     * unless the subject already has a value, then a remote refresh in every case, with emissions
     * made on the main scheduler.
     */
    fun podcast(guid: Guid): CurrentValueObservable<Podcast> {
        val result = podcasts.getOrPut(guid) { BehaviorSubject.create() }
        Single.just(Unit)
            .flatMap {
                if (result.hasValue()) {
                    Single.just(Optional.empty<Podcast>())
                } else {
                    readPodcast(guid)
                }
            }
            .observeOn(mainScheduler) // always ensure that we observe on the main thread
            .map {
                // An empty Optional (no usable disk copy, or the disk read was skipped) emits
                // nothing here and the chain goes on to the network.
                it.value?.let { podcast ->
                    result.onNext(podcast)
                }
                Unit
            }.flatMap {
                remotePodcast(guid)
            }
            .observeOn(mainScheduler)
            .subscribeBy(
                onError = {
                    invalidateSubjectIfNeeded(result, guid)
                },
                onSuccess = {
                    it.value?.let { podcast ->
                        result.onNext(podcast)
                    } ?: run {
                        // Empty remote results happen when offline or when the download did not
                        // give new content; the subject only fails if nothing was ever emitted,
                        // e.g. no disk copy and no connection.
                        invalidateSubjectIfNeeded(result, guid)
                    }
                },
            )
        return CurrentValueObservable(result)
    }

    private fun invalidateSubjectIfNeeded(
        result: BehaviorSubject<Podcast>,
        guid: Guid,
    ) {
        // A subject that already emitted keeps its value; a failed one is dropped from the map, so
        // the next podcast() call makes a fresh subject rather than returning a terminated one.
        if (!result.hasValue()) {
            result.onError(Exception("Podcast not found"))
            podcasts.remove(guid)
        }
    }

    private fun readPodcast(guid: Guid): Single<Optional<Podcast>> {
        return Single
            .just(guid)
            .observeOn(Schedulers.io())
            .map {
                Optional(readPodcastFromDisk(it))
            }
            .observeOn(mainScheduler)
    }

    internal fun preferencesEtagKey(guid: Guid) = "podcast_etag_$guid"

    private fun remotePodcast(guid: Guid): Single<Optional<Podcast>> {
        // Reuses the download already running for this guid.
        networkRequests[guid]?.let {
            return it
        }

        // Offline gives an empty result without registering a request, so a later call can try
        // again.
        if (!networkStateProvider.isInternetConnectionAvailable) {
            return Single.just(Optional.empty())
        }

        // Only SUCCESS means new content was moved into the final file, so only then is the disk
        // read again; any other result yields empty.
        val result = createDownload(guid).flatMap {
            if (it == EtagDownload.Result.SUCCESS) {
                readPodcast(guid)
            } else {
                Single.just(Optional.empty())
            }
        }.cache().doFinally {
            // Clears the entry once the shared request terminates, so the next refresh starts a
            // new download.
            networkRequests.remove(guid)
        }
        networkRequests[guid] = result
        return result
    }

    private fun podcastFile(
        guid: Guid,
        temporary: Boolean = false,
    ): File {
        val uniqueSuffix =
            if (temporary) {
                ".temp"
            } else {
                ""
            }
        // For guid g this gives "g.json", or "g.json.temp" for the download target.
        return File(podcastMetadataDir, guid.toString() + ".json" + uniqueSuffix)
    }

    private fun podcastUrl(guid: Guid): URL {
        val url = prefixUrl.toString()
        // appendPath adds the guid file as one extra path segment, e.g. a prefix ending in /feeds
        // becomes /feeds/g.json.
        return URL(Uri.parse(url).buildUpon().appendPath("$guid.json").build().toString())
    }

    private fun readPodcastFromDisk(guid: Guid): Podcast? {
        // A null string means no readable file, so the stored etag is dropped to keep the server
        // from answering "not modified" for content that is not on disk.
        val string = Helpers.loadStringFromDisk(podcastFile(guid))

        val podcast =
            if (string != null) {
                try {
                    jsonSerialization.decodeFromString(PodcastResponse.serializer(), string)
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                }
            } else {
                preferences.editAndApply {
                    remove(preferencesEtagKey(guid))
                }
                return null
            }

        // Undecodable JSON is deleted along with its etag, so the next download fetches the full
        // body.
        if (podcast == null) {
            Log.warn { "Deleting podcast metadata from disk since it could not be read." }
            podcastFile(guid).delete()
            preferences.editAndApply {
                remove(preferencesEtagKey(guid))
            }
            return null
        }

        return podcast.podcast
    }

    private fun createDownload(guid: Guid): Single<EtagDownload.Result> {
        return Single.create { emitter ->
            val tempFile = podcastFile(guid, true)
            val finalFile = podcastFile(guid)
            val download = EtagDownload(downloadFactory.downloadToFile(podcastUrl(guid), tempFile), downloadQueue)
            download.download(
                object : EtagDownload.Delegate {
                    override var etag: String?
                        get() {
                            // An etag is offered only while the final file exists, since a
                            // conditional answer is useless without a local copy.
                            return if (finalFile.exists()) {
                                preferences.getString(preferencesEtagKey(guid), null)
                            } else {
                                null
                            }
                        }
                        set(value) {
                            preferences.editAndApply {
                                putString(preferencesEtagKey(guid), value)
                            }
                        }

                    override fun onDownloadCompleted(
                        download: URLDownload,
                        result: EtagDownload.Result,
                    ) {
                        val downloadResult =
                            when (result) {
                                EtagDownload.Result.SUCCESS -> {
                                    // If the rename fails, the etag is dropped and the download
                                    // counts as FAILED, so the old file is not trusted under the
                                    // new etag.
                                    if (tempFile.renameTo(finalFile)) {
                                        EtagDownload.Result.SUCCESS
                                    } else {
                                        preferences.editAndApply {
                                            remove(preferencesEtagKey(guid))
                                        }
                                        EtagDownload.Result.FAILED
                                    }
                                }
                                else -> {
                                    result
                                }
                            }
                        emitter.onSuccessIfNotDisposed(downloadResult)
                    }
                },
            )
        }
    }
}
