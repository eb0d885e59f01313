/*
 * Routes the app's article openers to NewsArticleActivity and wraps its two start calls, so that
 * the first call through either one sets up the factory holder for remote article files. That
 * setup runs once per process, guarded by the configured flag, and takes its folders and screen
 * values from whichever activity comes first. Both start calls fill in a display configuration
 * from the feed configuration, or a default one when there is no feed. Each returns the activity's
 * own Boolean result.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.cache.maxScreenSizeForNewsCache
import fi.selbenix.richiefetch.Fetch
import java.io.File
import kotlin.math.roundToInt
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.ui.SignInCallbacks

/**
 * Starts the article browser (NewsArticleActivity) on an article, for the openers of articles.
 * Before the first article opens, it configures where the
 * browser downloads the files of articles that are in no feed
 * ([NewsArticlesSwiperContentProviderFactoryHolder]).
 */
object NewsArticleActivityLauncher {
    /**
     * Process-wide flag. It is set before configuring, and nothing here resets it.
     */
    private var configured = false

    private fun configureRemoteArticleFiles(activity: Activity) {
        if (configured) return
        configured = true
        val filesDir = activity.applicationContext.filesDir
        // Files go under filesDir/remote-articles, and Fetch uses filesDir/fetch-temp as its temp
        // folder. The density is rounded to a whole scale, so 2.625 becomes 3 and 0.75 becomes 1;
        // anything that rounds to 0 is raised to 1.
        NewsArticlesSwiperContentProviderFactoryHolder.configure(
            assetsBaseDir = File(filesDir, REMOTE_ARTICLES_DIR).absolutePath,
            displayResolution = maxScreenSizeForNewsCache(activity),
            screenScale = activity.resources.displayMetrics.density.roundToInt().coerceAtLeast(1),
            fetch = Fetch(filesDir, File(filesDir, "fetch-temp"), Provider.static.appdataNetworking),
        )
    }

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
    ): Boolean {
        // Runs before the activity starts, so the holder is configured by the time the browser
        // opens.
        configureRemoteArticleFiles(activity)
        // adSlotIdentifier is null when there is no feed configuration.
        return NewsArticleActivity.startActivity(
            activity, newsAccess, userProfile, displayConfiguration(feedConfiguration), feedConfiguration?.adSlotIdentifier,
            localeContext, modalCallback, navigationSource, article, paywall, disableSwipe, modal,
        )
    }

    fun startActivityForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        feedConfiguration: NewsFeedClientConfiguration?,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        userProfile: UserProfile,
    ): Boolean {
        // Remote articles pass no feed configuration from NewsArticleOpener, so they get the
        // default display configuration.
        configureRemoteArticleFiles(activity)
        return NewsArticleActivity.startActivityForRemoteArticle(
            activity, article, displayConfiguration(feedConfiguration), navigationSource, userProfile,
        )
    }

    /** The browser needs a display configuration: the feed's, else the default look. */
    private const val REMOTE_ARTICLES_DIR = "remote-articles"

    private fun displayConfiguration(feedConfiguration: NewsFeedClientConfiguration?): NewsArticlesDisplayConfiguration =
        feedConfiguration?.articlesDisplayConfiguration ?: NewsArticlesDisplayConfiguration()
}
