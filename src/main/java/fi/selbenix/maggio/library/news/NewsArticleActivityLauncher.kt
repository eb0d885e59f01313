package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.ui.SignInCallbacks

/** [NewsArticleActivityStarter] by NewsArticleActivity itself (found by [NewsArticleActivityStarter.instance]). */
object NewsArticleActivityLauncher : NewsArticleActivityStarter {
    override fun startActivity(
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
    ): Boolean = NewsArticleActivity.startActivity(
        activity, newsAccess, userProfile, displayConfiguration(feedConfiguration), feedConfiguration?.adSlotIdentifier,
        localeContext, modalCallback, navigationSource, article, paywall, disableSwipe, modal,
    )

    override fun startActivityForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        feedConfiguration: NewsFeedClientConfiguration?,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        userProfile: UserProfile,
    ): Boolean = NewsArticleActivity.startActivityForRemoteArticle(
        activity, article, displayConfiguration(feedConfiguration), navigationSource, userProfile,
    )

    /** The browser needs a display configuration: the feed's, else the default look. */
    private fun displayConfiguration(feedConfiguration: NewsFeedClientConfiguration?): NewsArticlesDisplayConfiguration =
        feedConfiguration?.articlesDisplayConfiguration ?: NewsArticlesDisplayConfiguration()
}
