package fi.selbenix.maggio.library.news

import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URL

/**
 * Makes the loaders of merged feeds: each loads the feeds a [NewsFeedMergeConfiguration] names and
 * joins them into one feed JSON, with the configuration's merge script from the asset pack when it
 * names one.
 */
class MergeCallerFactory(
    private val assetPackAccess: Single<MergeAssetAccess>,
    private val scheduler: Scheduler,
    private val urlSingleFactory: UrlSingleFactory,
) {
    /** Loads and merges the feeds of one merged tab. */
    fun interface MergeCaller {
        /** The merged feed as JSON text. */
        fun load(): Single<String>
    }

    /**
     * A loader for [configuration]; [urlResolver] gives the feed URL of a tab identifier (a source
     * it can't resolve is skipped) and [headers] the request headers of each load.
     */
    fun makeCaller(
        configuration: NewsFeedMergeConfiguration,
        urlResolver: (String) -> String?,
        headers: () -> Map<String, String>? = { null },
    ): MergeCaller = MergeCaller {
        val urls = configuration.feedIdentifiers.mapNotNull(urlResolver)
        if (urls.isEmpty()) {
            return@MergeCaller Single.error(IOException("Merged feed has no source feeds"))
        }
        val loads = urls.map { url -> loadText(url, headers()) }
        Single.zip(loads) { texts -> texts.map { it as String } }
            .observeOn(scheduler)
            .flatMap { feeds ->
                val script = configuration.mergeScript
                if (script == null) {
                    Single.just(concatenate(feeds))
                } else {
                    assetPackAccess.observeOn(scheduler).map { access ->
                        val source = access.readText(script)
                            ?: throw IOException("Asset pack has no merge script $script")
                        runScript(source, feeds)
                    }
                }
            }
    }

    private fun loadText(url: String, headers: Map<String, String>?): Single<String> =
        urlSingleFactory.makeMemorySingle(UrlDownloadRequest(URL(url), headers)).map { response ->
            if (response.statusCode !in 200..299) {
                throw IOException("Feed $url answered ${response.statusCode}")
            }
            String(response.bytes, Charsets.UTF_8)
        }

    private fun runScript(source: String, feeds: List<String>): String {
        JavaScriptEngine().use { engine ->
            engine.evaluate(source)
            val array = JSONArray(feeds.map { JSONObject(it) }).toString()
            val result = engine.evaluate("JSON.stringify(merge($array))") as? String
            return result ?: throw IOException("Merge script gave no feed")
        }
    }

    /** The first feed with the items of all the feeds, in order. */
    private fun concatenate(feeds: List<String>): String {
        val objects = feeds.map { JSONObject(it) }
        val merged = JSONObject(objects.first().toString())
        val items = JSONArray()
        objects.forEach { feed ->
            val feedItems = feed.optJSONArray("items") ?: return@forEach
            for (i in 0 until feedItems.length()) items.put(feedItems.get(i))
        }
        merged.put("items", items)
        return merged.toString()
    }
}
