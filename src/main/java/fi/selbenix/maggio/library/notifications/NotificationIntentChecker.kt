/*
 * Builds the notification handlers for an activity from its dependencies and runs a launch intent
 * through them. Each checkIntent call creates new openers and a new
 * ActivityIntentNotificationProcessor, which tries the article opener, then the issue bookmark
 * opener, then the notifications manager. An opener is left null when its prerequisite is missing,
 * so the processor skips it.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.SignInCallbacks

class NotificationIntentChecker(
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val localeContext: LocaleContext,
    private val notificationManager: NotificationsManager?,
    private val appConfig: AppConfig?,
    val openIssue: (CatalogEntry, Int) -> Unit,
    val displayIssue: (CatalogEntry) -> Unit,
    private val issueAccessInformationProvider: IssueAccessInformationProvider,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?
) {
    /**
     * An intent that no opener recognises reaches the notifications manager only if it carries
     * extras.
     */
    fun checkIntent(intent: Intent) {
        // The article opener exists only when a push article provider was given, and the activity
        // must then implement SignInCallbacks or the cast throws ClassCastException. Each call of
        // the access lambda builds a NewsAccess: a null feed configuration gives no free full
        // article access and no configured entitlements, and a null app config gives no product
        // tags.
        val articleOpener: NotificationArticleOpener? =
            newsArticleProvider?.let { newsArticleOpenerProvider ->
                val articleOpener = NewsArticleOpener(
                    newsArticleProvider = newsArticleOpenerProvider,
                    userProfile = userProfile,
                    localeContext = localeContext,
                    signInCallbacks = (activity as SignInCallbacks),
                    context = activity,
                    remoteArticlesPresenter = remoteArticlesPresenter,
                    newsAccessProvider = { newsFeedConfiguration: NewsFeedClientConfiguration? ->
                        NewsAccess(
                            freeFullArticleAccess = newsFeedConfiguration?.freeFullArticleAccess ?: false,
                            userIssueAccessProductTags = appConfig?.allAccessEntitlementProductTags,
                            issueAccessInformationProvider = issueAccessInformationProvider,
                            configuredAccessEntitlements = newsFeedConfiguration?.accessEntitlementsList
                        )
                    }
                )
                NotificationArticleOpener(activity, articleOpener)
            }
        // The bookmark opener is built only when the app config exists and has isMaggioEnabled
        // true; otherwise issue intents fall through to the notifications manager.
        val notificationIssueBookmarkOpener = if (appConfig?.isMaggioEnabled == true) {
            NotificationIssueBookmarkOpener(activity, openIssue, displayIssue)
        } else {
            null
        }
        val intentChecker = ActivityIntentNotificationProcessor(
            notificationsManager = notificationManager,
            notificationArticleOpener = articleOpener,
            notificationIssueBookmarkOpener = notificationIssueBookmarkOpener
        )
        intentChecker.checkForNotificationData(intent)
    }
}
