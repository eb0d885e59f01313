package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.SignInCallbacks

/**
 * Opens articles in the article browser: by publisher id, found in the tab feeds
 * ([newsArticleProvider]) or, when no feed has it, from the remote articles URL
 * ([remoteArticlesPresenter]); or an article that is in no tab feed (e.g. a search result).
 */
class NewsArticleOpener(
    private val newsArticleProvider: PushNewsArticleProvider,
    private val userProfile: UserProfile,
    private val localeContext: LocaleContext,
    private val signInCallbacks: SignInCallbacks?,
    private val context: Activity,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
    private val newsAccessProvider: (NewsFeedClientConfiguration?) -> NewsAccess,
) {
    /**
     * Opens the article [articleId]; [detached] opens it in a browser of its own (not swiping on to
     * its feed's other articles). [completion] tells whether it was opened.
     */
    fun openArticleId(
        articleId: String,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        detached: Boolean,
        completion: (Boolean) -> Unit,
    ) {
        newsArticleProvider.findArticleForPublisherItemId(
            articleId,
            notFound = {
                val presenter = remoteArticlesPresenter
                if (presenter == null) {
                    completion(false)
                } else {
                    presenter.presentArticle(context, articleId, navigationSource, userProfile, completion)
                }
            },
        ) { article, configuration ->
            val opened = NewsArticleActivityLauncher.startActivity(
                activity = context,
                newsAccess = newsAccessProvider(configuration),
                userProfile = userProfile,
                feedConfiguration = configuration,
                localeContext = localeContext,
                modalCallback = signInCallbacks,
                navigationSource = navigationSource,
                article = article,
                paywall = Provider.async?.paywall,
                disableSwipe = detached,
                modal = detached,
            )
            completion(opened)
        }
    }

    /** Opens [article], which no tab feed holds, on its own; [completion] runs after. */
    fun openRemoteArticle(article: NewsArticle, source: NavigationSource, completion: () -> Unit) {
        val navigationSource = when (source) {
            is NavigationSource.SectionFront -> PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT
            else -> PageViewEventListener.PageViewEventNavigationSource.UNIVERSAL_LINK
        }
        NewsArticleActivityLauncher.startActivityForRemoteArticle(
            activity = context,
            article = article,
            feedConfiguration = null,
            navigationSource = navigationSource,
            userProfile = userProfile,
        )
        completion()
    }

    companion object {
        /** The opener factory of the activity in front, if it has one. */
        @JvmStatic
        val factory: NewsArticleOpenerFactory?
            get() = Provider.newsArticleOpenerFactory.value
    }
}
