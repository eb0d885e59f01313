package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsResponseStore
import fi.selbenix.rxjava.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.net.URL

/**
 * Fills the offline news cache in the background: each time the tab feeds have been loaded again
 * ([updatesObserver]), the articles of [newsFeedUrls] (as last loaded) and the saved articles are
 * stored in [cache], with their files, while the device is online.
 */
class NewsOfflinePrecacher(
    context: Context,
    private val cache: NewsCache,
    feedUrls: List<URL>,
    private val networking: NewsNetworking,
    private val updatesObserver: NewsFeedsUpdatesObserver,
    private val savedArticles: () -> Collection<NewsArticle>,
) {
    /** The feeds this precacher caches, in the order given. */
    val newsFeedUrls: List<URL> = feedUrls

    private val networkStateProvider = NetworkStateProvider(context.applicationContext)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var updates: Disposable? = null
    private var running: Job? = null

    @Synchronized
    fun start() {
        if (updates != null) return
        updates = updatesObserver.updates.subscribe({ precache() }, { Log.error(it) })
    }

    @Synchronized
    fun stop() {
        updates?.dispose()
        updates = null
        scope.coroutineContext.cancelChildren()
    }

    /** Stores the articles now (a round already running goes on instead). */
    @Synchronized
    fun precache(): Job? {
        if (running?.isActive == true) return running
        if (!networkStateProvider.isInternetConnectionAvailable) return null
        val articles = (newsFeedUrls.flatMap { url ->
            NewsResponseStore.getResponse(url.toString())?.articles?.toList().orEmpty()
        } + savedArticles()).distinctBy { it.publisherId to it.contentHash }
        running = scope.launch {
            var stored = 0
            articles.forEach { article ->
                if (precacheArticle(cache, networking, article)) stored += 1
            }
            Log.debug { "News offline cache: $stored of ${articles.size} articles stored" }
        }
        return running
    }
}
