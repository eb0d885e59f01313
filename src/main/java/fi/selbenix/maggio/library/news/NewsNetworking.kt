/*
 * Serves article data, article HTML and article files, checking three places in turn: a
 * short-lived in-memory article cache, then an optional persistent NewsCache, then HTTP through
 * the injected connection provider. Downloaded article JSON is optionally transformed, parsed into
 * NewsNetworkingArticleData and kept in memory when a content hash is known. An asset request
 * first resolves its article, then matches the requested path against the local names of the
 * article's assets and gallery photos, and fetches the matching URL the same cache-then-network
 * way. Two separate locks guard the in-memory article cache and the map of shared Singles.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.os.SystemClock
import android.webkit.MimeTypeMap

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.runBlockingWithOuterScope
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.text.Charsets

import org.chromium.net.CronetEngine
import org.json.JSONException

class NewsNetworking(
    private val connectionProvider: NewsNetworkingConnectionProvider,
    private val feedTransformer: FeedTransformer?,
    remoteFeedDownloadBaseUrl: URL,
    cache: NewsCache?,
    scaledImageUrlProvider: (String) -> String,
) {
    private val remoteArticlesDownloadBaseURL: URL = remoteFeedDownloadBaseUrl
    private val newsCache: NewsCache? = cache
    private val scaledUrlProvider: (String) -> String = scaledImageUrlProvider

    /**
     * Article store keyed by publisher id and content hash. Entries are stamped with uptime,
     * dropped after 10 seconds in findCached and capped at 100 entries in cache. It is only
     * touched while holding articleCacheLock.
     */
    private val articleCache = ArticleCache()
    private val articleCacheLock = ReentrantLock()
    /**
     * Keyed by the full URL from urlForArticle, so requests that differ only in content hash get
     * separate Singles. It is only read or written while holding singleCacheLock.
     */
    private val singleCache = mutableMapOf<String, Single<NewsNetworkingArticleData>>()
    private val singleCacheLock = ReentrantLock()
    private val mimeTypeMap = MimeTypeMap.getSingleton()

    /**
     * Failures while resolving the article come back from fetchArticleContent as HttpError or
     * DownloadError. The lambda only runs once article data is found.
     */
    fun fetchArticleAsset(publisherId: String, contentHash: String?, path: String): NewsNetworkingResult {
        return fetchArticleContent(publisherId, contentHash) { fetchedArticle ->
            fetchArticleAsset(fetchedArticle.article, path)
        }
    }

    fun fetchAsset(url: String): NewsNetworkingResult {
        // URL(url) is built outside any try, so a malformed string throws to the caller. The MIME
        // type is derived from the URL string.
        return fetchAsset(URL(url), mimeType(url, mimeTypeMap))
    }

    private fun fetchAsset(url: URL, mimeType: String): NewsNetworkingResult {
        // A hit in the persistent cache returns its bytes without opening a connection.
        if (newsCache != null) {
            val data: NewsCache.CachedAsset? = runBlockingWithOuterScope {
                fetchAssetFromCache(newsCache, url)
            }
            if (data != null) {
                return NewsNetworkingResult.Ok(ByteArrayInputStream(data.data), mimeType)
            }
        }

        return try {
            val connection = connectionFromUrl(url)
            val responseCode = connection.responseCode
            // Any status of 300 or above becomes HttpError with that code, so a 404 gives
            // HttpError(404), and the body is not read.
            if (responseCode >= 300) {
                connection.disconnect()
                NewsNetworkingResult.HttpError(responseCode)
            } else {
                // The whole body is buffered in memory, so the returned stream does not depend on
                // the connection staying open.
                val data = ByteArrayOutputStream()
                download(connection.inputStream, data)
                NewsNetworkingResult.Ok(ByteArrayInputStream(data.toByteArray()), mimeType)
            }
        } catch (exception: Exception) {
            Log.error(exception)
            NewsNetworkingResult.DownloadError(exception)
        }
    }

    /**
     * The URLs [fetchArticleAsset] requests for the files of [article] (its assets, then its
     * gallery photos, scaled where they can be): what an offline copy of the article needs.
     */
    fun assetUrls(article: NewsArticleFeedArticle): List<String> {
        val assets = article.assets?.map { it.url }.orEmpty()
        val photos = article.photoGalleries?.flatten()
            ?.map { photo -> if (photo.canScale) scaledUrlProvider(photo.url) else photo.url }
            .orEmpty()
        // Assets come first and photos after. distinct drops a URL that appears in both lists or
        // more than once.
        return (assets + photos).distinct()
    }

    fun articleFeedArticle(articleId: NewsArticleIdentification): Single<NewsNetworkingArticleData> {
        return articleFeedArticle(articleId.publisherId, articleId.contentHash)
    }

    fun fetchArticleAsset(article: NewsArticleFeedArticle, path: String): NewsNetworkingResult {
        return try {
            // The return inside let exits fetchArticleAsset directly, so a matching asset wins
            // over a photo with the same local name.
            article.assets?.firstOrNull { it.localName == path }?.let { asset ->
                return fetchAsset(URL(asset.url), mimeType(path, mimeTypeMap))
            }
            article.photoGalleries
                ?.flatten()
                ?.firstOrNull { it.localName == path }
                ?.let { photo ->
                    return fetchAsset(URL(if (photo.canScale) scaledUrlProvider(photo.url) else photo.url), mimeType(path, mimeTypeMap))
                }
            // No asset or photo has this local name.
            NewsNetworkingResult.ContentError
        } catch (exception: Exception) {
            Log.error(exception)
            NewsNetworkingResult.DownloadError(exception)
        }
    }

    fun articleFeedArticle(publisherId: String, contentHash: String?): Single<NewsNetworkingArticleData> {
        // The lookup and the creation happen under one lock, so two concurrent callers cannot each
        // create a Single for the same URL.
        singleCacheLock.lock()
        try {
            val url = urlForArticle(publisherId, contentHash)
            // Requests for the same article share one in-flight Single until it completes
            return singleCache[url]
                ?: Singles.fromClosure<NewsNetworkingArticleData> { fulfill, reject ->
                    val articleData = fetchArticle(publisherId, contentHash)
                    // fetchArticle returns null on an HTTP status of 300 or above and on any
                    // exception, and both end up as this rejection.
                    if (articleData != null) {
                        fulfill(articleData)
                    } else {
                        reject(Exception("Article $publisherId/$contentHash not found at $url"))
                    }
                }
                .doOnEvent { _, _ ->
                    singleCacheLock.withLock { singleCache.remove(url) }
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(UiScheduler.scheduler)
                .also { single ->
                    singleCache[url] = single
                }
        } finally {
            singleCacheLock.unlock()
        }
    }

    fun articleFeedArticle(sectionFeedArticle: NewsArticle): Single<NewsNetworkingArticleData> {
        return articleFeedArticle(sectionFeedArticle.publisherId, sectionFeedArticle.contentHash)
    }

    /**
     * The key takes the publisher id from the parsed article, not from the request, so a response
     * carrying a different publisherId is stored under that id.
     */
    private fun cache(articleData: NewsNetworkingArticleData, contentHash: String) {
        articleCacheLock.lock()
        try {
            articleCache.store(
                ArticleCache.CacheKey(
                    publisherId = articleData.article.publisherId,
                    contentHash = contentHash
                ),
                ArticleCache.CachedArticle(
                    time = SystemClock.uptimeMillis(),
                    article = articleData
                )
            )
            // Trimming happens after each store, so the cache never holds more than 100 entries
            // once this returns.
            articleCache.limitSize(100)
        } finally {
            articleCacheLock.unlock()
        }
    }

    @Throws(IOException::class)
    private fun connectionFromArticle(publisherId: String, contentHash: String?): HttpURLConnection {
        return connectionFromUrl(URL(urlForArticle(publisherId, contentHash)))
    }

    @Throws(IOException::class)
    private fun connectionFromUrl(url: URL): HttpURLConnection {
        // The cast assumes the provider hands back an HttpURLConnection. Otherwise the
        // ClassCastException reaches the catch-all blocks of the callers.
        return (connectionProvider.openConnection(url) as HttpURLConnection).apply {
            useCaches = true
            // connect() is called explicitly before callers read responseCode and inputStream.
            connect()
        }
    }

    @Throws(JSONException::class)
    private fun downloadArticle(stream: InputStream): NewsNetworkingArticleData {
        val buffer = ByteArrayOutputStream()
        download(stream, buffer)
        return parseArticle(buffer.toByteArray())
    }

    /**
     * Uses the same three-step lookup as fetchArticle, but reports HTTP status and exceptions as
     * distinct results. Exceptions thrown by function after a download are also caught and become
     * DownloadError.
     */
    private fun fetchArticleContent(
        publisherId: String,
        contentHash: String?,
        function: (NewsNetworkingArticleData) -> NewsNetworkingResult,
    ): NewsNetworkingResult {
        val cachedArticleData: NewsNetworkingArticleData? = findCached(publisherId, contentHash)
        if (cachedArticleData != null) {
            return function(cachedArticleData)
        }

        if (newsCache != null) {
            val fetchedArticle: NewsNetworkingArticleData? = runBlockingWithOuterScope {
                fetchArticleFromCache(cache = newsCache, publisherId = publisherId, contentHash = contentHash, mimeTypeMap = mimeTypeMap)
            }
            if (fetchedArticle != null) {
                return function(fetchedArticle)
            }
        }

        return try {
            val connection = connectionFromArticle(publisherId, contentHash)
            val responseCode = connection.responseCode
            if (responseCode >= 300) {
                connection.disconnect()
                NewsNetworkingResult.HttpError(responseCode)
            } else {
                val articleData = downloadArticle(connection.inputStream)
                // Without a content hash nothing is cached in memory. findCached also returns null
                // for a null hash, so such requests always go to the persistent cache or the
                // network.
                if (contentHash != null) {
                    cache(articleData, contentHash)
                }
                function(articleData)
            }
        } catch (exception: Exception) {
            Log.error(exception)
            NewsNetworkingResult.DownloadError(exception)
        }
    }

    private fun findCached(publisherId: String, contentHash: String?): NewsNetworkingArticleData? {
        if (contentHash == null)
            return null

        articleCacheLock.lock()
        try {
            // Entries expire 10 seconds after being cached
            articleCache.removeArticlesOlderThan(10000L, SystemClock.uptimeMillis())
            return articleCache.article(ArticleCache.CacheKey(publisherId = publisherId, contentHash = contentHash))?.article
        } finally {
            articleCacheLock.unlock()
        }
    }

    @Throws(JSONException::class)
    internal fun parseArticle(json: ByteArray): NewsNetworkingArticleData {
        // The bytes are decoded as UTF-8 before transforming. A null from the transformer, or no
        // transformer at all, keeps the original text.
        val transformed = String(json, Charsets.UTF_8).let { originalJson ->
            feedTransformer?.transformArticle(originalJson) ?: originalJson
        }
        val parsed: NewsArticleFeedArticle = NewsFeedParser.singleArticleGson().fromJson(transformed, NewsArticleFeedArticle::class.java)
        // Raw field values come from the transformed JSON, matching what Gson parsed.
        parsed.rawValues = parseArticleFields(transformed)
        // The original, untransformed bytes are kept alongside the parsed article.
        return NewsNetworkingArticleData(parsed, json)
    }

    private fun urlForArticle(publisherId: String, contentHash: String?): String {
        val builder = Uri.parse(remoteArticlesDownloadBaseURL.toString()).buildUpon()
        // appendEncodedPath inserts publisherId without encoding it. For example, a base ending in
        // /articles with publisher abc and hash h1 gives /articles/abc?content_hash=h1.
        builder.appendEncodedPath(publisherId)
        if (contentHash != null) {
            builder.appendQueryParameter("content_hash", contentHash)
        }
        return builder.build().toString()
    }

    /**
     * Blocking lookup that reports every failure as null, with the cause only logged.
     * articleFeedArticle turns that null into an error.
     */
    fun fetchArticle(publisherId: String, contentHash: String?): NewsNetworkingArticleData? {
        val cachedArticleData: NewsNetworkingArticleData? = findCached(publisherId, contentHash)
        if (cachedArticleData != null) {
            return cachedArticleData
        }

        if (newsCache != null) {
            val fetchedArticle: NewsNetworkingArticleData? = runBlockingWithOuterScope {
                fetchArticleFromCache(cache = newsCache, publisherId = publisherId, contentHash = contentHash, mimeTypeMap = mimeTypeMap)
            }
            if (fetchedArticle != null) {
                return fetchedArticle
            }
        }

        return try {
            val connection = connectionFromArticle(publisherId, contentHash)
            val responseCode = connection.responseCode
            if (responseCode >= 300) {
                connection.disconnect()
                // This return leaves fetchArticle directly from inside the try expression.
                return null
            }

            val articleData = downloadArticle(connection.inputStream)
            articleData.also {
                if (contentHash != null) {
                    cache(it, contentHash)
                }
            }
        } catch (exception: Exception) {
            Log.error(exception)
            null
        }
    }

    fun fetchArticleHtml(publisherId: String, contentHash: String?): NewsNetworkingResult {
        return fetchArticleContent(publisherId, contentHash) { fetchedArticle ->
            fetchedArticle.article.contentHTMLDocument?.let {
                NewsNetworkingResult.Ok(ByteArrayInputStream(it.toByteArray()), "text/html")
            } ?: NewsNetworkingResult.ContentError
        }
    }

    /**
     * Adapts a Cronet engine to the connection provider interface. The URLConnection it opens is
     * later cast to HttpURLConnection by connectionFromUrl.
     */
    class CronetConnectionProvider(private val cronetEngine: CronetEngine) : NewsNetworkingConnectionProvider {
        override fun openConnection(url: URL): URLConnection = cronetEngine.openConnection(url)
    }

}
