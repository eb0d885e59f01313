package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap
import fi.selbenix.maggio.library.news.cache.NewsCache
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.net.URLConnection

/** A single article: parsed, and the JSON bytes it was read from. */
class NewsNetworkingArticleData(val article: NewsArticleFeedArticle, val bytes: ByteArray)

/** The outcome of fetching an article's HTML or one of its files. */
sealed class NewsNetworkingResult {
    class Ok(val stream: InputStream, val mimeType: String) : NewsNetworkingResult()
    class HttpError(val statusCode: Int) : NewsNetworkingResult()
    class DownloadError(val exception: Exception) : NewsNetworkingResult()

    /** The article has no such content (no HTML, or no file of that name). */
    object ContentError : NewsNetworkingResult()
}

fun interface NewsNetworkingConnectionProvider {
    fun openConnection(url: URL): URLConnection
}

/** A small in-memory store of recently fetched articles. */
internal class ArticleCache {
    data class CacheKey(val publisherId: String, val contentHash: String)
    data class CachedArticle(val time: Long, val article: NewsNetworkingArticleData)

    private val articles = LinkedHashMap<CacheKey, CachedArticle>()

    fun store(key: CacheKey, article: CachedArticle) {
        articles.remove(key)
        articles[key] = article
    }

    fun article(key: CacheKey): CachedArticle? = articles[key]

    /** Drops the oldest entries until at most [maxCount] are left. */
    fun limitSize(maxCount: Int) {
        val iterator = articles.entries.iterator()
        while (articles.size > maxCount && iterator.hasNext()) {
            iterator.next()
            iterator.remove()
        }
    }

    /** Drops the entries stored more than [maxAge] before [now] (both in the same clock's milliseconds). */
    fun removeArticlesOlderThan(maxAge: Long, now: Long) {
        articles.entries.removeAll { now - it.value.time > maxAge }
    }
}

/** The MIME type of a file name or URL by its extension; unknown types are binary. */
internal fun mimeType(path: String, mimeTypeMap: MimeTypeMap): String {
    val extension = MimeTypeMap.getFileExtensionFromUrl(path).takeIf { it.isNotEmpty() }
        ?: path.substringBefore('?').substringAfterLast('.', "")
    return mimeTypeMap.getMimeTypeFromExtension(extension.lowercase())
        ?: when (extension.lowercase()) {
            "html", "htm" -> "text/html"
            "css" -> "text/css"
            "js" -> "application/javascript"
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "svg" -> "image/svg+xml"
            else -> "application/octet-stream"
        }
}

/** Copies [input] to [output] and closes [input]. */
internal fun download(input: InputStream, output: OutputStream) {
    input.use { it.copyTo(output) }
}

/** The top-level fields of an article JSON, as plain values (maps, lists, strings, numbers, booleans, null). */
@Throws(JSONException::class)
internal fun parseArticleFields(json: String): Map<String, Any?> = JSONObject(json).toPlainMap()

private fun JSONObject.toPlainMap(): Map<String, Any?> =
    keys().asSequence().associateWith { plainValue(opt(it)) }

private fun plainValue(value: Any?): Any? = when (value) {
    JSONObject.NULL, null -> null
    is JSONObject -> value.toPlainMap()
    is JSONArray -> (0 until value.length()).map { plainValue(value.opt(it)) }
    else -> value
}

internal suspend fun fetchAssetFromCache(cache: NewsCache, url: URL): NewsCache.CachedAsset? = cache.asset(url)

/**
 * The article stored in the offline cache, parsed as the network path parses it; null when the
 * cache has none or holds unreadable data.
 */
internal suspend fun fetchArticleFromCache(
    cache: NewsCache,
    publisherId: String,
    contentHash: String?,
    mimeTypeMap: MimeTypeMap,
): NewsNetworkingArticleData? {
    val cached = cache.article(publisherId, contentHash) ?: return null
    return try {
        val text = String(cached.data, Charsets.UTF_8)
        val article = NewsFeedParser.singleArticleGson().fromJson(text, NewsArticleFeedArticle::class.java)
            ?: return null
        article.rawValues = parseArticleFields(text)
        NewsNetworkingArticleData(article, cached.data)
    } catch (e: Exception) {
        fi.selbenix.common.Log.error(e)
        null
    }
}
