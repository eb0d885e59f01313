package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Stores [article] in [cache] for reading offline: its JSON (as the remote articles URL gives it),
 * the files its HTML and galleries use, and its headline image. False when the article itself
 * could not be loaded; a file that fails is skipped.
 */
internal suspend fun precacheArticle(cache: NewsCache, networking: NewsNetworking, article: NewsArticle): Boolean =
    withContext(Dispatchers.IO) {
        val data = networking.fetchArticle(article.publisherId, article.contentHash)
            ?: return@withContext false
        cache.storeArticle(article.publisherId, article.contentHash ?: "", data.bytes)
        val urls = networking.assetUrls(data.article) + listOfNotNull(article.headlineImageUrl)
        urls.distinct().forEach { url -> precacheAsset(cache, networking, url) }
        true
    }

private suspend fun precacheAsset(cache: NewsCache, networking: NewsNetworking, url: String) {
    val parsedUrl = try {
        URL(url)
    } catch (e: Exception) {
        Log.warn("Not a file URL, not cached: $url")
        return
    }
    if (cache.asset(parsedUrl) != null) return
    when (val result = networking.fetchAsset(url)) {
        is NewsNetworkingResult.Ok -> cache.storeAsset(parsedUrl, result.stream.use { it.readBytes() }, result.mimeType)
        else -> Log.warn("Could not cache $url: $result")
    }
}
