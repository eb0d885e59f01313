/*
 * Builds the providers used when paging between news articles, held in one process-wide object.
 * Callers pick a mode with updateFactoryForArticles or updateFactoryForRemoteArticle, which only
 * store a lambda in articleProviderFactory; the provider is built each time that lambda is
 * invoked. The feed mode wraps the current tabs with an exclusion rule. The remote mode chains an
 * asset downloader, a download coordinator and a content provider around a single article. The
 * remote mode reads the values saved by configure, so configure must run before that lambda is
 * invoked.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import fi.selbenix.maggio.library.news.remote.NewsFullRemoteArticlesProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticleContentProvider
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.richiefetch.Fetch
import java.util.UUID

/**
 * Holder of the content provider factory used for paging between articles
 */
object NewsArticlesSwiperContentProviderFactoryHolder {
    /**
     * Null until one of the update functions runs. Each invocation builds a fresh provider from
     * the arguments captured at update time.
     */
    var articleProviderFactory: (() -> NewsFullArticlesProvider)? = null
    private var fetch: Fetch? = null
    private var assetsBaseDir: String = ""
    private var displayResolution: IntSize = IntSize(0, 0)
    private var screenScale: Int = 1

    /**
     * Until this runs, assetsBaseDir is empty, the resolution is 0x0, the scale is 1 and fetch is
     * null.
     */
    fun configure(assetsBaseDir: String, displayResolution: IntSize, screenScale: Int, fetch: Fetch) {
        this.assetsBaseDir = assetsBaseDir
        this.displayResolution = displayResolution
        this.screenScale = screenScale
        this.fetch = fetch
    }

    /**
     * A new NetworkStateProvider is created on every call. The tab configuration is read at call
     * time, not when the factory lambda was stored.
     */
    fun newsFullArticleProviderFactory(context: Context, isSingleArticleMode: Boolean, articleUuid: UUID? = null): NewsFullArticlesProvider {
        val networkStateProvider = NetworkStateProvider(context)
        return NewsFullArticlesFeedProvider(
            activeTabs = CurrentTabListHolder.getTabsConfiguration(),
            excludeArticlePolicy = { article: NewsArticle ->
                excludeArticlePolicy(article, networkStateProvider, isSingleArticleMode, articleUuid)
            }
        )
    }

    internal fun newsFullRemoteArticleProviderFactory(article: NewsArticle): NewsFullArticlesProvider {
        // Fails here when configure was never called. Because the factory is lazy, this surfaces
        // only when articleProviderFactory is invoked, not in updateFactoryForRemoteArticle.
        val fetch = this.fetch ?: run {
            throw IllegalStateException("NewsArticlesSwiperContentProviderFactoryHolder is not configured")
        }

        // Remote articles do not belong to any feed
        val assetDir = FeedAssetDir(assetsBaseDir, { null })

        // For each article and asset type, builds a manifest sized from the configured resolution,
        // with screenScale passed as maxDim. Files go into a directory keyed by that article's
        // uuid.
        val assetDownloader = NewsFeedAssetDownloader(
            assetProviderFactory = { articleToDownloadAssetsFor, assetType ->
                val manifest = NewsArticleAssetProvider.manifestFromArticle(
                    article = articleToDownloadAssetsFor,
                    assetType = assetType,
                    screenSize = displayResolution,
                    maxDim = screenScale
                )

                val articleId = articleToDownloadAssetsFor.uuid().toString()
                val manifestDirPath = assetDir.assetDirPathForArticle(articleUuid = articleId)

                NewsArticleAssetProvider(
                    manifest = manifest,
                    assetDir = manifestDirPath,
                    fetch = fetch
                )
            },
            backgroundExecutor = ExecutorPool.cpuExecutor,
            mainThreadExecutor = ExecutorPool.uiExecutor
        )

        val newsFeedAssetsDownloadCoordinator = NewsFeedAssetsDownloadCoordinator(
            newsFeedAssetDownloader = assetDownloader
        )

        val remoteArticleContentProvider = NewsRemoteArticleContentProvider(
            assetsDownloadCoordinator = newsFeedAssetsDownloadCoordinator
        )

        // The list holds only the given article, so paging in this mode stays on that one article.
        return NewsFullRemoteArticlesProvider(
            articles = listOf(article),
            contentProvider = remoteArticleContentProvider,
            feedAssetDir = assetDir
        )
    }

    fun updateFactoryForArticles(context: Context, isSingleArticleMode: Boolean, articleUuid: UUID? = null) {
        articleProviderFactory = { newsFullArticleProviderFactory(context, isSingleArticleMode, articleUuid) }
    }

    fun updateFactoryForRemoteArticle(article: NewsArticle) {
        articleProviderFactory = { newsFullRemoteArticleProviderFactory(article) }
    }

    /**
     * Returns true when the article must be excluded from paging.
     */
    internal fun excludeArticlePolicy(
        article: NewsArticle,
        networkStateProvider: NetworkStateProvider,
        isSingleArticleMode: Boolean,
        chosenArticleUuid: UUID? = null
    ): Boolean {
        // && binds tighter than ||, so this is (offline && external URL) || swipeDisabled. For
        // example, an online article with swipeDisabled is excluded, and an offline article that
        // is not external and not swipe-disabled is kept.
        return if (isSingleArticleMode) {
            // Exclude everything except chosen article
            article.uuid() != chosenArticleUuid
        } else {
            // Do not allow opening articles that should be loaded 'external url' if there is no online connection
            // Or if swipe is disabled
            (networkStateProvider.isInternetConnectionAvailable() == false) &&
                article.shouldBeLoadedFromExternalUrl() ||
                article.swipeDisabled
        }
    }
}
