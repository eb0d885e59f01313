/*
 * Turns a query into a GET URL on the configured search server, queues the download and maps the
 * answer to a Result. search checks the trimmed query first, so a too-short query gives
 * InvalidQuery with no download. Otherwise searchUrl builds the URL, and the download's listener
 * parses the body with parse and narrows it with filter. updateConfig swaps the config, but each
 * search reads it once at the start and keeps that copy throughout.
 */
package fi.selbenix.booklibraryui.search

import fi.selbenix.booklibraryui.SearchConfig
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.MetadataSerializer
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Searches the book library's search server ([SearchConfig.url]): the query goes in the
 * configured search term parameter, the wanted kinds in the filter parameter, the category (if
 * any) in "category", and the configured default parameters with them. The server answers with
 * the metadata of the items found (a list, or an object whose "results" is the list).
 */
class SearchResultsProvider(
    private var config: SearchConfig,
    private val networking: AppdataNetworking,
    private val json: Json
) {
    /**
     * Download failures arrive as Error on the Single's success path. Only an exception while
     * parsing or decoding the body fails the Single itself.
     */
    sealed class Result {
        data class Success(val results: List<Metadata>) : Result()
        object InvalidQuery : Result()
        data class Error(val error: Throwable) : Result()
    }

    fun updateConfig(config: SearchConfig) {
        this.config = config
    }

    fun search(query: String, kinds: List<MediaKind>, category: String?): Single<Result> {
        val config = this.config
        val trimmed = query.trim()
        // For example, with a minimum of 3, "  ab " trims to "ab" (length 2) and is rejected. The
        // empty check still rejects blank queries when the minimum is 0 or less.
        if (trimmed.length < config.minimumQueryLength || trimmed.isEmpty()) {
            return Single.just(Result.InvalidQuery)
        }
        return Single.create { emitter ->
            val download = networking.downloadToMemory(searchUrl(config, trimmed, kinds, category))
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                    // Integer division keeps only the status class: 204 gives 2 and passes, 404
                    // gives 4 and is an error.
                    if (!success || download.httpStatusCode / 100 != 2) {
                        emitter.onSuccessIfNotDisposed(Result.Error(e ?: Exception("Search failed: HTTP ${download.httpStatusCode}")))
                        return
                    }
                    try {
                        emitter.onSuccessIfNotDisposed(Result.Success(filter(parse(download.responseAsUTF8String), kinds, config)))
                    } catch (error: Exception) {
                        emitter.onErrorIfNotDisposed(error)
                    }
                }
            }
            networking.queueDownload(download)
        }
    }

    private fun searchUrl(config: SearchConfig, query: String, kinds: List<MediaKind>, category: String?): URL {
        // Copying leaves the config's defaults untouched, and insertion order puts them first in
        // the query string. A default with the same name as the term, filter or "category" key is
        // overwritten in its original position.
        val parameters = LinkedHashMap(config.defaultParameters)
        parameters[config.searchTermParameter] = query
        if (kinds.isNotEmpty()) {
            parameters[config.filterParameter] = kinds.joinToString(",") { it.stringValue() }
        }
        if (category != null) {
            parameters["category"] = category
        }
        // URLEncoder uses form encoding, so "war and peace" is sent as war+and+peace.
        val queryString = parameters.entries.joinToString("&") { (name, value) ->
            URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        val base = config.url.toString()
        // The query string is joined with "&" when the configured URL already has parameters,
        // otherwise with "?".
        return URL(base + (if (base.contains('?')) "&" else "?") + queryString)
    }

    private fun parse(text: String): List<Metadata> {
        val element = json.parseToJsonElement(text)
        // An object without "results", or any other JSON value, gives an empty list instead of an
        // error.
        val list = when (element) {
            is JsonArray -> element
            is JsonObject -> element["results"] ?: JsonArray(emptyList())
            else -> JsonArray(emptyList())
        }
        return json.decodeFromJsonElement(ListSerializer(MetadataSerializer), list)
    }

    /** With filter_podcast_audiobooks, a book search leaves out podcast episodes. */
    private fun filter(results: List<Metadata>, kinds: List<MediaKind>, config: SearchConfig): List<Metadata> {
        // When both kinds are asked for, podcast results stay.
        if (config.filterPodcastAudiobooks && MediaKind.BOOK in kinds && MediaKind.PODCAST !in kinds) {
            return results.filter { !it.isPodcast }
        }
        return results
    }
}
