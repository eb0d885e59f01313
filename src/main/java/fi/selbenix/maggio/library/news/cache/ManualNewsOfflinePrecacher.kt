package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsNetworking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URL
import kotlin.coroutines.resume

/**
 * Downloads the news for reading offline when the user asks for it: loads each tab feed
 * ([feedUrls], through the feed providers [providerForUrl] gives) and stores its articles in
 * [cache] with their files.
 */
class ManualNewsOfflinePrecacher(
    context: Context,
    private val cache: NewsCache,
    private val networking: NewsNetworking,
    private val providerForUrl: (URL) -> NewsFeedProvider?,
    private val feedUrls: () -> List<URL>,
) {
    private val networkStateProvider = NetworkStateProvider(context.applicationContext)

    /**
     * Loads the feeds and stores their articles; [progress] gets (stored or failed, total) after
     * each article. Returns how many articles were stored. Throws IOException when offline.
     */
    suspend fun precache(progress: (Int, Int) -> Unit = { _, _ -> }): Int {
        if (!networkStateProvider.isInternetConnectionAvailable) {
            throw IOException("No network connection")
        }
        val articles = feedUrls()
            .mapNotNull(providerForUrl)
            .flatMap { provider -> loadFeed(provider)?.articles?.toList().orEmpty() }
            .distinctBy { it.publisherId to it.contentHash }
        var done = 0
        var stored = 0
        articles.forEach { article: NewsArticle ->
            if (precacheArticle(cache, networking, article)) stored += 1
            done += 1
            withContext(Dispatchers.Main) { progress(done, articles.size) }
        }
        return stored
    }

    /** The feed as loaded now, or as last loaded when loading fails. */
    private suspend fun loadFeed(provider: NewsFeedProvider): NewsFeed? = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { continuation ->
            val listener = object : NewsFeedProvider.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                    provider.removeListener(this)
                    if (continuation.isActive) continuation.resume(feed ?: provider.lastSuccessfulUpdate)
                }
            }
            continuation.invokeOnCancellation { provider.removeListener(listener) }
            provider.addListener(listener)
            provider.update()
        }
    }
}
