/*
 * Loads named composition models from an in-memory map, JSON files on disk, or the server, and
 * shares requests that are still running so callers asking for the same name get one result.
 * composition picks a preferred source and falls back to the other when the first yields nothing.
 * A local read checks the map and then the disk file. A remote read runs an ETag-conditional
 * download into a temp file, renames it over the stored file, then reads it back from disk. ETags
 * live in SharedPreferences under one key per name, and the three maps are plain mutable maps with
 * no locking.
 */
package fi.selbenix.booklibraryui.feed

import android.content.SharedPreferences
import android.net.Uri
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.unsafeCast
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.net.URL
import kotlinx.serialization.json.Json

class CompositionProvider(
    private val compositionDir: File,
    private val prefixUrl: URL,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider,
    private val jsonSerialization: Json
) {

    /**
     * Parsed models kept in memory. Entries are added only by reads with handleExtraProperties
     * true and are never removed here.
     */
    private val compositions = mutableMapOf<String, CompositionModel>()
    /**
     * Running composition requests by name, so concurrent LOCAL callers share one chain.
     */
    private val requests = mutableMapOf<String, Single<CompositionModel>>()
    private val networkRequests = mutableMapOf<String, Single<Optional<CompositionModel>>>()

    fun categoriesComposition(): Single<CompositionModel> {
        return composition("_categories")
    }

    fun composition(
        name: String,
        sourcePreference: SourcePreference = SourcePreference.LOCAL,
        handleExtraProperties: Boolean = true
    ): Single<CompositionModel> {
        // Only LOCAL calls reuse a running request. A NETWORK call always builds a new chain and
        // overwrites the stored entry.
        requests[name]?.let {
            if (sourcePreference == SourcePreference.LOCAL) {
                return it
            }
        }
        val single = Single.just(name)
            .flatMap {
                when (sourcePreference) {
                    SourcePreference.LOCAL -> localComposition(name, handleExtraProperties)
                    SourcePreference.NETWORK -> remoteComposition(name, handleExtraProperties)
                }
            }
            .flatMap { compositionOptional ->
                // Fall back to the other source when the preferred one has nothing
                compositionOptional.value?.let { Single.just(it) } ?: run {
                    (when (sourcePreference) {
                        // For example, a LOCAL call with no map entry and no stored file tries the
                        // network. When offline, that gives an empty Optional and the error below
                        // fires.
                        SourcePreference.LOCAL -> remoteComposition(name, handleExtraProperties)
                        SourcePreference.NETWORK -> localComposition(name, handleExtraProperties)
                    }).map {
                        it.value ?: throw Exception("could not get composition")
                    }
                }
            }
            .observeOn(UiScheduler.scheduler)
            .cache()
            .doFinally {
                requests -= name
            }
        requests[name] = single
        return single
    }

    fun fetchCompositions(compositionNames: Collection<String>): Single<out Collection<CompositionModel>> {
        // zip emits only when every name succeeds, so one failure errors the whole result. The
        // combiner receives untyped values, hence the cast.
        return Single.zip(compositionNames.map { composition(it, SourcePreference.NETWORK) }) { results ->
            results.map { it.unsafeCast<CompositionModel>() }
        }.observeOn(UiScheduler.scheduler)
    }

    internal fun preferencesKey(compositionName: String): String {
        // Changing this format leaves ETags stored under the old keys unused.
        return "composition_store_etag $compositionName"
    }

    /**
     * Without a stored ETag, the next download asks for the full body.
     */
    fun clearEtag(compositionName: String) {
        preferences.editAndApply {
            remove(preferencesKey(compositionName))
        }
    }

    /**
     * For example, "_categories" maps to "_categories.json", and the temp file to
     * "_categories.json.temp".
     */
    private fun compositionFile(compositionName: String, isTemp: Boolean = false) = File(compositionDir, "$compositionName.json${if (isTemp) ".temp" else ""}")

    /**
     * appendPath adds the name as one encoded segment after the prefix's path.
     */
    private fun compositionUrl(compositionName: String): URL {
        return URL(
            Uri.parse(prefixUrl.toString())
                .buildUpon()
                .appendPath("$compositionName.json")
                .build()
                .toString()
        )
    }

    /**
     * Downloads into the temp file first, so a partial download never replaces the stored file.
     */
    private fun createDownload(compositionName: String): Single<EtagDownload.Result> {
        return Single.create { emitter ->
            val file = compositionFile(compositionName, isTemp = true)
            val targetFile = compositionFile(compositionName)
            val preferences = this.preferences
            val etagDownload = EtagDownload(
                downloadFactory.downloadToFile(compositionUrl(compositionName), file),
                downloadQueue
            )
            etagDownload.download(object : EtagDownload.Delegate {
                override var etag: String?
                    get() = if (targetFile.exists()) {
                        preferences.getString(preferencesKey(compositionName), null)
                    } else {
                        null
                    }
                    set(value) {
                        preferences.editAndApply {
                            putString(preferencesKey(compositionName), value)
                        }
                    }

                override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                    var downloadResult = result
                    // Only SUCCESS moves the temp file into place. If the rename fails, the ETag
                    // is dropped so the next request is unconditional, and the result is reported
                    // as FAILED.
                    if (downloadResult == EtagDownload.Result.SUCCESS && !file.renameTo(targetFile)) {
                        preferences.editAndApply {
                            remove(preferencesKey(compositionName))
                        }
                        downloadResult = EtagDownload.Result.FAILED
                    }
                    emitter.onSuccessIfNotDisposed(downloadResult)
                }
            })
        }
    }

    private fun localComposition(compositionName: String, handleExtraProperties: Boolean): Single<Optional<CompositionModel>> {
        return Single.just(compositionName)
            .observeOn(UiScheduler.scheduler)
            .map { Optional(compositions[it]) }
            .observeOn(Schedulers.io())
            .flatMap {
                if (it.value != null) {
                    Single.just(it)
                } else {
                    readComposition(compositionName, handleExtraProperties = handleExtraProperties)
                }
            }
    }

    private fun readComposition(
        compositionName: String,
        handleExtraProperties: Boolean
    ): Single<Optional<CompositionModel>> {
        return Single.just(compositionName)
            .observeOn(Schedulers.io())
            .map { Optional(readCompositionFromDisk(it)) }
            .observeOn(UiScheduler.scheduler)
            .map {
                // When false, the model is returned but not cached, so later local calls read the
                // disk again.
                if (handleExtraProperties) {
                    it.value?.let { compositions[compositionName] = it }
                }
                it
            }
    }

    private fun readCompositionFromDisk(compositionName: String): CompositionModel? {
        val compositionFeed = Helpers.loadStringFromDisk(compositionFile(compositionName))
            ?.let {
                try {
                    // A file that fails to parse is logged and treated as absent, which lets
                    // composition fall back to the other source.
                    jsonSerialization.decodeFromString<CompositionFeed>(it)
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                }
            }

        return compositionFeed?.run {
            data.also {
                // Runs on every disk load, whatever the handleExtraProperties flag says.
                it.updateExtraProperties()
            }
        }
    }

    private fun remoteComposition(compositionName: String, handleExtraProperties: Boolean): Single<Optional<CompositionModel>> {
        // A running download for the same name is reused instead of starting another one.
        networkRequests[compositionName]?.let {
            return it
        }
        // Offline gives an empty result instead of an error, so composition can fall back to the
        // local source.
        if (!networkStateProvider.isInternetConnectionAvailable) {
            return Single.just(Optional(null))
        }
        val requestToStore = createDownload(compositionName)
            .flatMap { downloadResult ->
                if (downloadResult != EtagDownload.Result.FAILED) {
                    readComposition(compositionName, handleExtraProperties)
                } else {
                    Single.just(Optional<CompositionModel>(null))
                }
            }
            .cache()
            .doFinally { networkRequests -= compositionName }
        networkRequests[compositionName] = requestToStore
        return requestToStore
    }
}
