package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.ui.SignInCallbacks

/**
 * Starts the article browser (NewsArticleActivity) on an article: the openers of articles call it
 * through this, so that they don't need the browser to be built ([instance] is null when it isn't:
 * then nothing opens).
 */
interface NewsArticleActivityStarter {
    /**
     * As NewsArticleActivity.startActivity, with the display configuration and ad slot of
     * [feedConfiguration] (the feed the article is in): false when the article can't be shown.
     */
    fun startActivity(
        activity: Activity,
        newsAccess: NewsAccess,
        userProfile: UserProfile,
        feedConfiguration: NewsFeedClientConfiguration?,
        localeContext: LocaleContext,
        modalCallback: SignInCallbacks?,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        article: NewsArticle,
        paywall: NewsPaywall?,
        disableSwipe: Boolean,
        modal: Boolean,
    ): Boolean

    /**
     * As NewsArticleActivity.startActivityForRemoteArticle, with the display configuration of
     * [feedConfiguration], if any: false when the article can't be shown.
     */
    fun startActivityForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        feedConfiguration: NewsFeedClientConfiguration?,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        userProfile: UserProfile,
    ): Boolean

    companion object {
        private const val LAUNCHER_CLASS = "fi.selbenix.maggio.library.news.NewsArticleActivityLauncher"

        /** The starter of the article browser, or null when the app is built without it. */
        val instance: NewsArticleActivityStarter? by lazy {
            try {
                Class.forName(LAUNCHER_CLASS).getField("INSTANCE").get(null) as? NewsArticleActivityStarter
            } catch (e: ReflectiveOperationException) {
                Log.warn("The article browser is not in this build: $e")
                null
            }
        }
    }
}
