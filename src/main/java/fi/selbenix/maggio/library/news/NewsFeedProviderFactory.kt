package fi.selbenix.maggio.library.news

import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import java.io.File

/**
 * Hands out one [NewsFeedProviderImpl] per feed URL (the tabs' feeds), and fresh providers for
 * short-lived feeds such as search results. Feeds load on [newsFeedQueue]; each tab feed's last
 * good response is kept under [cacheDir].
 */
class NewsFeedProviderFactory(
    newsFeedQueue: IUrlDownloadQueue,
    private val urlFactory: () -> File?,
    private val cacheDir: String,
    private val configResolver: (String) -> NewsFeedClientConfiguration? = { null },
) {
    private val urlSingleFactory = UrlSingleFactory.make(newsFeedQueue)
    private val providers = mutableMapOf<String, NewsFeedProviderImpl>()

    /** Where the ads' MRAID script is, for article pages and the paywall's loopback server. */
    val mraidFileProvider: () -> File?
        get() = urlFactory

    /** The provider of the feed at [url], with the tab configuration that names it, if any. */
    fun getNewsFeedProvider(url: String): NewsFeedProvider? =
        getNewsFeedProvider(configResolver(url) ?: NewsFeedClientConfiguration(url))

    @Synchronized
    fun getNewsFeedProvider(configuration: NewsFeedClientConfiguration): NewsFeedProviderImpl? {
        if (configuration.url.isBlank()) return null
        return providers.getOrPut(configuration.url) {
            val key = Helpers.sha256Hash(configuration.url)
            NewsFeedProviderImpl(
                url = configuration.url,
                configuration = configuration,
                urlSingleFactory = urlSingleFactory,
                cacheFile = File(File(cacheDir, FEED_CACHE_DIR), "$key.json"),
                assetDir = FeedAssetDir(File(cacheDir, "feed-$key").absolutePath) { null },
            )
        }
    }

    /**
     * A new provider on each call, stored nowhere: for feeds made for one moment, like a search
     * result. [id] names the tab group the feed is shown in.
     */
    fun getTemporalFeedProvider(url: String, id: String?): NewsFeedProviderImpl? {
        if (url.isBlank()) return null
        return NewsFeedProviderImpl(
            url = url,
            configuration = id?.let { configResolver(url) },
            urlSingleFactory = urlSingleFactory,
            cacheFile = null,
            assetDir = null,
        )
    }

    private companion object {
        const val FEED_CACHE_DIR = "feeds"
    }
}
