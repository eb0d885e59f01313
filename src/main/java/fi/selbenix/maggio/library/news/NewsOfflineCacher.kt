/*
 * Downloads offline copies of news feeds by turning each feed update into a queue of download
 * tasks and running those tasks one at a time. Providers registered through addFeed report to
 * onNewsFeedUpdated, which rebuilds that feed's manifest and tries to start a task. Each finished
 * task clears the busy flag and takes the next task from the first non-empty manifest, in the
 * order feeds were first queued. The download mode, and Wi-Fi availability in WIFI mode, is
 * checked before each start; when caching is off, the queue waits for the next feed update.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.common.networking.NetworkStateProvider

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.ui.alwaysUi

internal class NewsOfflineCacher(
    private val networkStateProvider: () -> NetworkStateProvider,
    private val offlineDownloadModeProvider: () -> NewsOfflineDownloadMode,
) : NewsFeedProvider.NewsFeedUpdateListener {
    internal class NewsOfflineCacheManifest(val feed: NewsFeed) {
        private val tasks = mutableListOf<NewsOfflineCacheTask>()
        val isEmpty get() = tasks.isEmpty()

        /**
         * Throws on an empty list, so callers must check isEmpty first, as startNextCacheTask
         * does.
         */
        fun popTask() = tasks.first().also { tasks.removeAt(0) }

        fun pushTask(task: NewsOfflineCacheTask) {
            tasks.add(task)
        }
    }

    internal class NewsOfflineCacheTask(val task: () -> Unit) {
        fun start() {
            task()
        }
    }

    private val newsFeedProviders = hashMapOf<NewsFeedUrl, NewsFeedProvider>()
    private val feedQueue = linkedMapOf<NewsFeedUrl, NewsOfflineCacheManifest>()
    private var isExecutingTask = false

    // Tasks run one at a time; finishing a task starts the next queued one.
    private fun createTask(task: (onCompletion: () -> Unit) -> Unit) =
        NewsOfflineCacheTask {
            assert(!isExecutingTask)
            isExecutingTask = true
            task {
                assert(isExecutingTask)
                isExecutingTask = false
                startNextCacheTask()
            }
        }

    /**
     * A null promise means there is nothing to wait for, so onCompletion runs at once; otherwise
     * it runs after success or failure, so a failed download does not stall the queue.
     */
    private fun Promise<Unit, Exception>?.guarantee(onCompletion: () -> Unit) =
        if (this != null) alwaysUi(onCompletion) else onCompletion()

    private fun createCacheManifest(feedUrl: NewsFeedUrl, feed: NewsFeed?) {
        val existingTask = feedQueue[feedUrl]
        // The feeds are compared with ==, so an equal feed keeps its remaining tasks; a null feed
        // for a URL with no manifest also returns here.
        if (existingTask?.feed == feed) {
            return
        }
        if (feed == null) {
            // Pending tasks are dropped, but a task that is already running still finishes and
            // moves the queue on.
            feedQueue.remove(feedUrl)
            return
        }
        val feedProvider = newsFeedProviders[feedUrl] ?: return
        val manifest = NewsOfflineCacheManifest(feed)
        // Replacing an existing key keeps its place in the LinkedHashMap, so a refreshed feed
        // keeps its priority.
        feedQueue[feedUrl] = manifest
        manifest.pushTask(createTask { onCompletion ->
            feedProvider.downloadSectionFrontPhotos(false)
                .guarantee(onCompletion)
        })
        // Each article adds three tasks, so a feed with 2 articles queues 1 + 3 × 2 = 7 tasks;
        // null articles leave only the front photos task.
        feed.articles?.forEach { article ->
            manifest.pushTask(createTask { onCompletion ->
                feedProvider.downloadArticleAssets(
                    article,
                    NewsArticleAssetType.ASSETS,
                    false,
                ).guarantee(onCompletion)
            })
            manifest.pushTask(createTask { onCompletion ->
                feedProvider.downloadArticleAssets(
                    article,
                    NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML,
                    false,
                ).guarantee(onCompletion)
            })
            manifest.pushTask(createTask { onCompletion ->
                feedProvider.downloadArticleAssets(
                    article,
                    NewsArticleAssetType.GALLERY_PHOTOS,
                    false,
                ).guarantee(onCompletion)
            })
        }
    }

    private val shouldCache
        get() = when (offlineDownloadModeProvider()) {
            NewsOfflineDownloadMode.NONE -> false
            NewsOfflineDownloadMode.WIFI -> networkStateProvider().isWifiAvailable
            NewsOfflineDownloadMode.ALL -> true
        }

    private fun startNextCacheTask() {
        val shouldCache = shouldCache
        // The completion callback calls this again, so returning while busy loses nothing.
        if (!shouldCache || isExecutingTask) {
            return
        }
        feedQueue.forEach { (_, manifest) ->
            if (manifest.isEmpty) {
                return@forEach
            }
            val task = manifest.popTask()
            task.start()
            // Returns from startNextCacheTask itself, not just from the lambda, so only one task
            // starts.
            return
        }
    }

    public fun addFeed(url: NewsFeedUrl, feedProvider: NewsFeedProvider) {
        newsFeedProviders[url] = feedProvider
        feedProvider.addListener(this)
    }

    override fun onNewsFeedUpdated(url: NewsFeedUrl, feed: NewsFeed?) {
        createCacheManifest(url, feed)
        startNextCacheTask()
    }
}
