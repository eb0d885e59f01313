/*
 * Each call builds a fresh opener from the user profile as it is at that moment, wired to the
 * activity and coroutine scope given at construction. Nothing is kept between calls, so later
 * changes to the tabs or config reach the next opener.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.SignInCallbacks
import kotlinx.coroutines.CoroutineScope

/**
 * The article openers of the library activity: they find articles in the app config's tab feeds
 * and, when the config names a remote articles URL, fetch the others from it.
 */
class NewsArticleOpenerController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) : NewsArticleOpenerFactory {

    override fun newArticleOpener(): NewsArticleOpener? {
        // Without tab configurations there is nothing to look articles up in, so no opener is
        // made; the factory's null means articles can't be opened now.
        val tabConfigurations = userProfile.tabConfigurationsFilteredWithTabGroups ?: return null
        // A null anywhere on this chain leaves the opener without a remote presenter, so it can
        // open only articles found in the tab feeds.
        val remoteArticlesConfig = userProfile.appConfig?.newsConfig?.remoteArticlesConfig
        // signInCallbacks is null when the activity doesn't implement SignInCallbacks. The access
        // lambda turns a null feed configuration into no free full access and no entitlements.
        return NewsArticleOpener(
            newsArticleProvider = PushNewsArticleProvider(tabConfigurations),
            userProfile = userProfile,
            localeContext = Provider.static.localeContext,
            signInCallbacks = activity as? SignInCallbacks,
            context = activity,
            remoteArticlesPresenter = remoteArticlesConfig?.let { NewsRemoteArticlePresenter(it, scope) },
            newsAccessProvider = { configuration ->
                NewsAccess(
                    freeFullArticleAccess = configuration?.freeFullArticleAccess ?: false,
                    allAccessEntitlementProductTags = null,
                    accessEntitlements = configuration?.accessEntitlementsList,
                )
            },
        )
    }
}
