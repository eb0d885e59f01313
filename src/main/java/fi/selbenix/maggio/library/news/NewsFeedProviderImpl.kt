/*
 * Two paths publish a feed to the listeners. preload reads the stored body on an io thread, and
 * update loads from the merge caller or the network, then parses on a computation thread. Both set
 * the shared feed field, hand the feed to NewsResponseStore and notify on the UI scheduler. Only
 * update sets lastSuccessfulUpdate and writes the cache file.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import nl.komponents.kovenant.Promise

/**
 * Loads a feed from [url] over [urlSingleFactory] and parses it with [NewsFeedParser]. The body of
 * the last successful load is kept in [cacheFile] (when given), so [preload] can show it before the
 * network answers, or while the feed server fails. The front images ([frontImagesDownload], e.g.
 * a NewsFeedFrontImagesDownloadCoordinator's) and the article files ([assetsDownloadCoordinator])
 * are downloaded by what is given, if anything.
 */
class NewsFeedProviderImpl(
    private val url: String,
    val configuration: NewsFeedClientConfiguration?,
    private val urlSingleFactory: UrlSingleFactory,
    private val cacheFile: File?,
    private val assetDir: FeedAssetDir?,
    private val requestHeaders: () -> Map<String, String>? = { null },
    private val feedTransformer: FeedTransformer? = null,
    private val mergeCaller: MergeCallerFactory.MergeCaller? = null,
    private val frontImagesDownload: ((Array<NewsArticle>, Boolean) -> Promise<Unit, Exception>)? = null,
    private val assetsDownloadCoordinator: NewsFeedAssetsDownloadCoordinator? = null,
) : NewsFeedProvider {

    /** The listener under this class's name; the same as [NewsFeedProvider.NewsFeedUpdateListener]. */
    interface NewsFeedUpdateListener : NewsFeedProvider.NewsFeedUpdateListener

    // Copy-on-write lets a listener remove itself inside onNewsFeedUpdated, as NewsFeedsUpdater's
    // listeners do, while notifyListeners is still iterating.
    private val listeners = CopyOnWriteArrayList<NewsFeedProvider.NewsFeedUpdateListener>()
    // The running update's subscription; the next update or cancel disposes it, so a replaced load
    // never reaches the listeners.
    private var currentLoad: Disposable? = null
    private var storedFeedLoad: Disposable? = null

    // Written on the UI scheduler but read by getFeed and downloadSectionFrontPhotos from any
    // thread.
    @Volatile
    private var feed: NewsFeed? = null

    // Stays null until a load succeeds, even when preload has filled feed from the stored body.
    @Volatile
    private var lastSuccessfulUpdate: NewsFeed? = null

    override fun addListener(listener: NewsFeedProvider.NewsFeedUpdateListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeListener(listener: NewsFeedProvider.NewsFeedUpdateListener) {
        listeners.remove(listener)
    }

    override fun getFeed(): NewsFeed? = feed

    override fun getLastSuccessfulUpdate(): NewsFeed? = lastSuccessfulUpdate

    override fun getUrl(): String = url

    override fun getAssetDir(): FeedAssetDir? = assetDir

    // Returns null until some feed is in memory, which may be the stored one. It also returns null
    // when this provider has no front-image download.
    override fun downloadSectionFrontPhotos(allowCellularOverridingSetting: Boolean): Promise<Unit, Exception>? {
        val articles = feed?.articles ?: return null
        return frontImagesDownload?.invoke(articles, allowCellularOverridingSetting)
    }

    override fun downloadArticleAssets(
        article: NewsArticle,
        assetType: NewsArticleAssetType,
        downloadIfImagesAreLimitedToWifi: Boolean,
    ): Promise<Unit, Exception>? =
        assetsDownloadCoordinator?.downloadArticleAssets(article, assetType, downloadIfImagesAreLimitedToWifi)

    override fun getNewsFeedAssetsDownloadCoordinator(): NewsFeedAssetsDownloadCoordinator? = assetsDownloadCoordinator

    // With a feed already in memory, the listeners hear it at once, on the calling thread, and the
    // file is not read.
    override fun preload() {
        if (feed != null) {
            notifyListeners(feed)
            return
        }
        storedFeedLoad?.dispose()
        // A missing or unreadable file becomes an empty feed, so the Single always has a value to
        // emit.
        storedFeedLoad = Single.fromCallable { readCachedFeed() ?: NewsFeedParser.emptyFeed() }
            .subscribeOn(Schedulers.io())
            .observeOn(UiScheduler.scheduler)
            .subscribe({ cached ->
                // An empty feed stands for "nothing stored": the listeners then wait for update().
                if (cached.items.isNullOrEmpty() && cached.asset == null) return@subscribe
                // An update that finished while the file was being read wins. The stored feed
                // never replaces a fresher network feed.
                if (feed == null) {
                    feed = cached
                    NewsResponseStore.setResponse(url, cached)
                    notifyListeners(cached)
                }
            }, { Log.error(it) })
    }

    /** A new update() replaces a load still running; only the last one tells the listeners. */
    override fun update() {
        currentLoad?.dispose()
        // The request headers are asked for on each update, so a changed token is sent on the next
        // load. Merged feeds skip the status check below.
        val load: Single<ByteArray> = mergeCaller?.load()?.map { it.toByteArray(Charsets.UTF_8) }
            ?: urlSingleFactory.makeMemorySingle(UrlDownloadRequest(URL(url), requestHeaders())).map { response ->
                if (response.statusCode !in 200..299) {
                    // This goes to the error path. The listeners get null, the cache file is kept,
                    // and feed keeps its previous value.
                    throw IOException("News feed $url answered ${response.statusCode}")
                }
                response.bytes
            }
        currentLoad = load
            .observeOn(Schedulers.computation())
            .map { bytes ->
                val parsed = NewsFeedParser.parseFeed(transformed(bytes))
                // The cache is written only after parsing succeeds, so a 500 response or bad JSON
                // never replaces it. It stores the raw bytes, and readCachedFeed applies the
                // transformer again.
                writeCachedFeed(bytes)
                parsed
            }
            .observeOn(UiScheduler.scheduler)
            .subscribe({ loaded ->
                feed = loaded
                lastSuccessfulUpdate = loaded
                NewsResponseStore.setResponse(url, loaded)
                notifyListeners(loaded)
            }, { error ->
                Log.error(error)
                // On failure, feed and lastSuccessfulUpdate keep their old values.
                notifyListeners(null)
            })
    }

    /** Stops a load in progress; its listeners are not called. */
    fun cancel() {
        currentLoad?.dispose()
        currentLoad = null
        storedFeedLoad?.dispose()
        storedFeedLoad = null
    }

    /** The feed text after the feed filter script, if one is configured. */
    private fun transformed(bytes: ByteArray): String {
        val text = String(bytes, Charsets.UTF_8)
        return feedTransformer?.transformFeed(text) ?: text
    }

    private fun notifyListeners(newFeed: NewsFeed?) {
        listeners.forEach { it.onNewsFeedUpdated(url, newFeed) }
    }

    private fun readCachedFeed(): NewsFeed? {
        // Returns null when there is no cache file, as for temporary providers, or when nothing
        // has been written yet. A corrupt file is logged and treated as nothing stored.
        val file = cacheFile?.takeIf { it.isFile } ?: return null
        return try {
            NewsFeedParser.parseFeed(transformed(file.readBytes()))
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    private fun writeCachedFeed(bytes: ByteArray) {
        val file = cacheFile ?: return
        try {
            file.parentFile?.mkdirs()
            // Writing to a .tmp file first and then renaming it means the stored body is replaced
            // whole. If the rename fails, the temporary file is deleted and the older cache stays.
            val temporary = File(file.path + ".tmp")
            temporary.writeBytes(bytes)
            if (!temporary.renameTo(file)) {
                temporary.delete()
            }
        } catch (e: IOException) {
            Log.error(e)
        }
    }
}
