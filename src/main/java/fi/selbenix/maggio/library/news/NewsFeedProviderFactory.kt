package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.rxjava.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import java.io.File
import nl.komponents.kovenant.Promise

/**
 * Hands out one [NewsFeedProviderImpl] per feed URL (the tabs' feeds), and fresh providers for
 * short-lived feeds such as search results. Feeds load on [newsFeedQueue]; each tab feed's last
 * good response is kept under [cacheDir].
 *
 * A feed passes through [feedTransformer] (the app config's feed filter script) before it is
 * parsed. A tab whose feed configuration has a merge configuration gets a feed merged by
 * [mergeCallerFactory] from the feeds of the tabs it names ([urlResolver] gives a tab identifier's
 * feed URL; tabs that [mergeConfigResolver] says are merged feeds themselves are skipped). Feeds configured with
 * sendAuthorizationHeader are requested with the user's token: the OAuth2 access token of
 * [ccpaConsentInterface] when OAuth2 sign-in is used, else the entitlements JWT of [rateLimiter];
 * they load again when the JWT changes. [applicationLifecycle], [networkScope] and
 * [sharedStateStorage] are taken as the app hands them over; the feeds use none of them.
 *
 * With a [context] and a [networkStateProvider], the feed of a tab ([tabResolver] gives a feed
 * URL's tab) downloads its front images, at the sizes its tab shows them, into [frontImagesStore].
 */
class NewsFeedProviderFactory(
    newsFeedQueue: IUrlDownloadQueue,
    private val urlFactory: () -> File?,
    private val cacheDir: String,
    private val feedTransformer: FeedTransformer? = null,
    private val urlResolver: (String) -> String? = { null },
    private val mergeConfigResolver: (String) -> NewsFeedMergeConfiguration? = { null },
    private val configResolver: (String) -> NewsFeedClientConfiguration? = { null },
    private val mergeCallerFactory: MergeCallerFactory? = null,
    /** The tab groups whose feeds the user may edit (tab groups of type EDITABLE_FEED). */
    val editableFeedIdentifiers: List<String>? = null,
    private val impressionBeaconPoster: ImpressionBeaconPoster? = null,
    applicationLifecycle: ApplicationLifecycle? = null,
    private val rateLimiter: EntitlementsProvider? = null,
    private val ccpaConsentInterface: OAuth2LoginManager? = null,
    disposeBag: CompositeDisposable? = null,
    networkScope: CoroutineScope? = null,
    sharedStateStorage: SharedStateStorage? = null,
    private val context: Context? = null,
    private val networkStateProvider: NetworkStateProvider? = null,
    private val tabResolver: (String) -> TabConfiguration? = { null },
) {
    private val urlSingleFactory = UrlSingleFactory.make(newsFeedQueue)
    private val providers = mutableMapOf<String, NewsFeedProviderImpl>()
    /** The front images of the feeds' articles, each feed in a folder of its own. */
    internal val frontImagesStore = NewsFeedFrontImagesStore(File(cacheDir, FRONT_IMAGES_DIR).absolutePath)
    /** The downloads of the feeds' front images, made for the first feed that has them. */
    private var frontImagesFetch: Fetch? = null

    init {
        val jwtChanges = rateLimiter?.jwtObservable?.skip(1)?.distinctUntilChanged()?.subscribe { reloadAuthorizedFeeds() }
        if (jwtChanges != null && disposeBag != null) {
            jwtChanges.disposeIn(disposeBag)
        }
    }

    /** Where the ads' MRAID script is, for article pages and the paywall's loopback server. */
    val mraidFileProvider: () -> File?
        get() = urlFactory

    /** Posts the impression beacons of the articles the feeds show; null when none is configured. */
    fun getImpressionBeaconPoster(): ImpressionBeaconPoster? = impressionBeaconPoster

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
                requestHeaders = { headersFor(configuration) },
                feedTransformer = feedTransformer,
                mergeCaller = mergeCallerFor(configuration),
                frontImagesDownload = frontImagesDownloadFor(configuration.url),
            )
        }
    }

    /**
     * A new provider on each call, stored nowhere: for feeds made for one moment, like a search
     * result. [id] names the tab group the feed is shown in.
     */
    fun getTemporalFeedProvider(url: String, id: String?): NewsFeedProviderImpl? {
        if (url.isBlank()) return null
        val configuration = id?.let { configResolver(url) }
        return NewsFeedProviderImpl(
            url = url,
            configuration = configuration,
            urlSingleFactory = urlSingleFactory,
            cacheFile = null,
            assetDir = null,
            requestHeaders = { configuration?.let(::headersFor) },
            feedTransformer = feedTransformer,
        )
    }

    private fun mergeCallerFor(configuration: NewsFeedClientConfiguration): MergeCallerFactory.MergeCaller? {
        val factory = mergeCallerFactory ?: return null
        val mergeConfiguration = configuration.mergeConfig ?: return null
        // A source that is itself a merged feed has no feed of its own to load: it is skipped.
        val sourceUrl: (String) -> String? = { identifier ->
            if (mergeConfigResolver(identifier) != null) null else urlResolver(identifier)
        }
        return factory.makeCaller(mergeConfiguration, sourceUrl) { headersFor(configuration) }
    }

    /** The front-image download of the feed at [url] (a coordinator's), or null without a tab to size the images for. */
    private fun frontImagesDownloadFor(url: String): ((Array<NewsArticle>, Boolean) -> Promise<Unit, Exception>)? {
        val context = context ?: return null
        val networkStateProvider = networkStateProvider ?: return null
        val tab = tabResolver(url) ?: return null
        val fetch = frontImagesFetch
            ?: Fetch(context.filesDir, File(context.filesDir, "fetch-temp"), Provider.static.appdataNetworking)
                .also { frontImagesFetch = it }
        val downloader = NewsFeedFrontImagesDownloader(
            url,
            frontImagesStore,
            fetch,
            Helpers.getDisplayDpiScaleCeiled(context),
            frontImagePathProvider(url),
        )
        return NewsFeedFrontImagesDownloadCoordinator(
            downloader,
            networkStateProvider,
            NewsFeedFrontImagesSizeCalculator(context, tab),
        )::downloadFrontImages
    }

    /** The path of an article's front image (by article id) in the feed at [url]'s folder of [frontImagesStore], without its size. */
    internal fun frontImagePathProvider(url: String): (String) -> String {
        val feedPath = frontImagesStore.feedPath(url)
        return { articleId -> File(feedPath, articleId).absolutePath }
    }

    private fun headersFor(configuration: NewsFeedClientConfiguration): Map<String, String>? {
        if (!configuration.sendAuthorizationHeader) return null
        val token = ccpaConsentInterface?.currentAccessToken ?: rateLimiter?.jwt ?: return null
        return mapOf("Authorization" to "Bearer $token")
    }

    @Synchronized
    private fun reloadAuthorizedFeeds() {
        providers.values
            .filter { it.configuration?.sendAuthorizationHeader == true }
            .forEach { it.update() }
    }

    private companion object {
        const val FEED_CACHE_DIR = "feeds"
        const val FRONT_IMAGES_DIR = "front-images"
    }
}
