package fi.selbenix.maggio.library.news.remote

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleActivityLauncher
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingConnectionProvider
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens articles that no tab feed holds: fetches the article from the remote articles URL of
 * [remoteArticlesConfig] and shows it on its own in the article browser. Fetches run in [scope]
 * (the activity's), so they end with it.
 */
class NewsRemoteArticlePresenter(
    private val remoteArticlesConfig: NewsConfig.RemoteArticlesConfig,
    private val scope: CoroutineScope,
) {
    /** Fetches the article [publisherId] and opens it; [completion] tells whether it was opened. */
    fun presentArticle(
        activity: Activity,
        publisherId: String,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        userProfile: UserProfile,
        completion: (Boolean) -> Unit,
    ) {
        scope.launch {
            val article = try {
                val data = networking().articleFeedArticle(publisherId, null).valueOrThrow()
                NewsFeedParser.singleArticleGson().fromJson(String(data.bytes, Charsets.UTF_8), NewsArticle::class.java)
                    .apply { if (this.publisherId.isEmpty()) this.publisherId = publisherId }
            } catch (e: Exception) {
                Log.warn("Remote article $publisherId could not be loaded: $e")
                completion(false)
                return@launch
            }
            val opened = NewsArticleActivityLauncher.startActivityForRemoteArticle(
                activity = activity,
                article = article,
                feedConfiguration = null,
                navigationSource = navigationSource,
                userProfile = userProfile,
            )
            completion(opened)
        }
    }

    /** The app's news networking, or one of this presenter's own for the configured URL. */
    private fun networking(): NewsNetworking = Provider.async?.newsNetworking ?: NewsNetworking(
        connectionProvider = NewsNetworkingConnectionProvider { url -> url.openConnection() },
        feedTransformer = null,
        remoteFeedDownloadBaseUrl = remoteArticlesConfig.remoteArticlesDownloadBaseUrl,
        cache = Provider.newsCache.get(),
        scaledImageUrlProvider = { it },
    )
}
