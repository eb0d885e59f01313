/*
 * Turns a URL into an action by asking UniversalLinkParser what the link points at, then calling
 * the matching callback given to the constructor. Articles are the exception: a NewsArticleOpener
 * is built and starts loading the article, and the result arrives later. When parse finds nothing,
 * the script is asked again for a sign-in, register or purchase-flow link. The callback is called
 * once per URL: at the end for most links, or later by the opener for an article. The parser's
 * script engine is created on first use and stays alive until invalidate.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.SignInCallbacks

/**
 * Opens a universal link: parses it with the app config's [universalLinkParserJs]
 * ([UniversalLinkParser]) and hands what it points at to the given openers. One opener serves a
 * link or a few; call [invalidate] when done.
 */
class UniversalLinkOpener(
    universalLinkParserJs: String,
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val openTab: (String) -> Unit,
    private val openSectionUrl: (UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val showSignIn: (Map<String, String>) -> Unit,
    private val showRegisterUser: (Map<String, String>) -> Unit,
    private val showPurchaseFlow: (Map<String, String>) -> Unit,
    private val openEdition: (UniversalLinkParserResult.Edition) -> Unit,
    private val openSectionAsset: (String) -> Unit,
    private val remoteArticlePresenter: NewsRemoteArticlePresenter?,
) {
    private val parser = UniversalLinkParser(universalLinkParserJs)

    /**
     * What was done with [url]. [callback] is told whether something was opened: at once, or for
     * an article when it has been found and opened.
     */
    fun tryToOpenUniversalLink(url: String, source: NavigationSource, callback: (Boolean) -> Unit): UniversalLinkAction {
        // Every branch except Article produces an action that is reported once, at the end of this
        // method.
        val action = when (val result = parser.parse(url)) {
            is UniversalLinkParserResult.Article -> {
                // Article returns early so that the callback at the end does not fire as well.
                // Here the opener reports success or failure when the article is found.
                return if (openArticle(result.id, source, callback)) {
                    UniversalLinkAction.ARTICLE_PRESENTED
                } else {
                    // When no article could be started, no later call will come, so the failure is
                    // reported here.
                    callback(false)
                    UniversalLinkAction.NOT_HANDLED
                }
            }
            is UniversalLinkParserResult.SectionFront -> {
                openTab(result.tabId)
                UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.SectionFrontUrl -> {
                openSectionUrl(result)
                UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.Edition -> {
                openEdition(result)
                UniversalLinkAction.EDITION_PRESENTED
            }
            is UniversalLinkParserResult.SectionAsset -> {
                openSectionAsset(result.name)
                UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.None -> {
                // This runs the script a second time, because parse maps the sign_in, register and
                // purchase_flow types to None.
                val flowLink = parser.parseFlowLink(url)
                when (flowLink?.action) {
                    UniversalLinkAction.SIGN_IN -> showSignIn(flowLink.payload)
                    UniversalLinkAction.REGISTER_USER -> showRegisterUser(flowLink.payload)
                    UniversalLinkAction.PURCHASE_FLOW -> showPurchaseFlow(flowLink.payload)
                    else -> {}
                }
                // A flow link returns its own action, so the callback below gets true. A null
                // flowLink gives NOT_HANDLED and false.
                flowLink?.action ?: UniversalLinkAction.NOT_HANDLED
            }
        }
        // For example, a SectionFront link reports true after openTab, while a plain web URL
        // parses to None with no flow link and reports false.
        callback(action != UniversalLinkAction.NOT_HANDLED)
        return action
    }

    fun invalidate() {
        // A later tryToOpenUniversalLink still works, because the parser creates a fresh engine
        // when it has none.
        parser.invalidate()
    }

    /** Opens the article through the news article opener; false when there is none to open it. */
    private fun openArticle(id: String, source: NavigationSource, callback: (Boolean) -> Unit): Boolean {
        // Without an article provider, articles cannot be opened, so the caller treats the link as
        // not handled.
        val newsArticleProvider = newsArticleProvider ?: return false
        // A new opener is built for each article. The activity must implement SignInCallbacks, or
        // this cast throws. With no feed configuration, the access check gets no free full access
        // and no entitlements.
        val opener = NewsArticleOpener(
            newsArticleProvider = newsArticleProvider,
            userProfile = userProfile,
            localeContext = Provider.static.localeContext,
            signInCallbacks = activity as SignInCallbacks,
            context = activity,
            remoteArticlesPresenter = remoteArticlePresenter,
            newsAccessProvider = { configuration: NewsFeedClientConfiguration? ->
                NewsAccess(
                    freeFullArticleAccess = configuration?.freeFullArticleAccess ?: false,
                    allAccessEntitlementProductTags = userProfile.appConfig?.allAccessEntitlementProductTags,
                    accessEntitlements = configuration?.accessEntitlementsList,
                )
            },
        )
        // Only a section-front source is reported as SECTION_FRONT; every other source counts as
        // ARTICLE for page views.
        val navigationSource = when (source) {
            is NavigationSource.SectionFront -> PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT
            else -> PageViewEventListener.PageViewEventNavigationSource.ARTICLE
        }
        opener.openArticleId(id, navigationSource, false) { success -> callback(success) }
        // True means only that opening has started; whether the article was shown comes later
        // through the callback.
        return true
    }
}
