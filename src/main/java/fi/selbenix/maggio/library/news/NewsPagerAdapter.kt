/*
 * Builds one web view page per swiper index only when the swiper asks for it, keeps it in `pages`
 * under that index, and disposes of it when the swiper drops the view. `setArticlesProvider` must
 * be called before any pages exist: until then `pageCount` is 0 and `load` stops before loading a
 * URL. `load` is used both by `createPageView` and by `modifyViewsIfNeededByPaywall`. It sets each
 * page's visibility from the paywall and loads the loopback server URL at most once per page.
 * `PageListener` routes each page's web view callbacks back to the listener, the access check and
 * the paywall provider.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.news.asset.PhotoPathProvider
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import java.io.File

/**
 * The pages of the article swiper: one web view per article, showing the article's page from the
 * app's loopback article server ([NewsArticleHttpServer]). Links go to the [webViewListener]
 * (gallery photos first to its gallery), full-screen video to it too. While the paywall
 * ([paywallInfoProvider]) puts its page in place of an article, the article is hidden.
 */
class NewsPagerAdapter(
    private val activity: Activity,
    private val webViewListener: WebViewListener,
    private val photoPathProvider: PhotoPathProvider,
    private val iapContext: PaywallIapContext,
    private val articleAccess: () -> Single<String>,
    private val paywallInfoProvider: PaywallInfoProvider?,
    private val accessStateListener: NewsPaywallArticleAccessStateListener?,
) : fi.selbenix.swiper.Swiper.Adapter {

    /**
     * PageListener calls `photoGalleryUrlIntercepted` first and calls `onLinkClicked` only when it
     * returns false, so returning true means the gallery took the URL.
     */
    interface WebViewListener {
        fun onLinkClicked(url: String, article: NewsArticle)
        fun photoGalleryUrlIntercepted(url: String, article: NewsArticle): Boolean
        fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback)
        fun onHideCustomView()
    }

    /**
     * Implemented by the activity, if at all; `setArticlesProvider` calls it only when the
     * activity passed in implements it.
     */
    interface DataSetListener {
        fun dataSetUpdated()
    }

    /**
     * Set together with `httpServer` in `setArticlesProvider`; while null, `pageCount` is 0 and
     * `createPageView` returns an empty frame.
     */
    private var articlesProvider: NewsFullArticlesProvider? = null
    private var httpServer: NewsArticleHttpServer? = null
    /**
     * Only pages whose views are alive, between `createPageView` and `destroyPageView`, keyed by
     * swiper index; `modifyViewsIfNeededByPaywall` reaches only these.
     */
    private val pages = mutableMapOf<Int, Page>()
    /**
     * Both stores are created lazily, the first time a page is created, and all pages share them.
     */
    private val requestQueue by lazy { URLDownloadQueue("article pages", activity) }
    private val keyValueStore by lazy {
        KeyValueStore(File(activity.filesDir, "article-key-values"), ExecutorPool.fsExecutor, NormalClock())
    }

    /**
     * `shownUrl` is the URL last loaded into the web view; it stays null until `load` finds a
     * listening port.
     */
    private inner class Page(val article: NewsArticle, val wrapper: MraidWebViewWrapper, val container: FrameLayout) {
        var shownUrl: String? = null
    }

    /**
     * Follows the provider's current list, so it changes as soon as `setArticlesProvider` swaps
     * providers.
     */
    override val pageCount: Int
        get() = articlesProvider?.articles?.size ?: 0

    /** The articles to page through, served by [server] (which must be started). */
    fun setArticlesProvider(provider: NewsFullArticlesProvider, server: NewsArticleHttpServer) {
        // Pages already in `pages` keep the article they were built with; only pages created after
        // this call use the new provider.
        articlesProvider = provider
        httpServer = server
        (activity as? DataSetListener)?.dataSetUpdated()
    }

    /**
     * Null for an index whose page view isn't alive or was created as an empty frame.
     */
    fun mraidWebViewWrapperAtIndex(index: Int): MraidWebViewWrapper? = pages[index]?.wrapper

    /** Shows the paywall's page or the article's, as the paywall now has it, on every page. */
    fun modifyViewsIfNeededByPaywall() {
        // `load` skips the reload when the URL is unchanged, so this mostly refreshes visibility;
        // a page whose earlier load found no port gets loaded now.
        pages.values.forEach { load(it) }
    }

    override fun createPageView(container: ViewGroup, pageIndex: Int): View {
        // An index outside the list gets an untracked empty view; `destroyPageView` then finds
        // nothing to dispose of.
        val article = articlesProvider?.articles?.getOrNull(pageIndex)
            ?: return FrameLayout(activity)
        val wrapper = MraidWebViewWrapper(activity, keyValueStore, requestQueue, false)
        // JavaScript must be on for `onWebViewLoaded` to set `window.articleAccess` in the page.
        wrapper.webView.settings.javaScriptEnabled = true
        wrapper.webView.settings.domStorageEnabled = true
        val pageView = FrameLayout(activity).apply {
            addView(wrapper.webView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        val page = Page(article, wrapper, pageView)
        // The listener is set before `load`, so the first load's callbacks already reach
        // `PageListener`.
        wrapper.setListener(PageListener(page))
        // Stored before `load`, so the page is also in `pages` when a paywall refresh comes during
        // its first load.
        pages[pageIndex] = page
        // Starts the download of the article's files; the server answers from the network meanwhile.
        articlesProvider?.articleContentProviderForArticle(article.uuid())?.downloadAssetsForArticle(
            article, NewsArticleAssetType.ASSETS) { }
        // Calling `load` here also applies the paywall's visibility to the new page.
        load(page)
        return pageView
    }

    override fun destroyPageView(pageView: View, pageIndex: Int) {
        // Removing the page first means a later `modifyViewsIfNeededByPaywall` can't reach a
        // disposed wrapper.
        pages.remove(pageIndex)?.wrapper?.dispose()
    }

    /**
     * Loads the article's page, once; while the paywall has a page in place of the article (the
     * activity shows it over the swiper), the article stays hidden.
     */
    private fun load(page: Page) {
        // The page counts as paywalled when the paywall's view model names a paywall file; without
        // a `paywallInfoProvider` the page is never paywalled.
        val paywalled = paywallInfoProvider?.paywallViewModel(page.article)?.paywallFile != null
        page.wrapper.webView.visibility = if (paywalled) View.INVISIBLE else View.VISIBLE
        // Visibility is already set at this point; with no server or no port above 0, `shownUrl`
        // stays null, so a later call tries again.
        val port = httpServer?.getListeningPort()?.takeIf { it > 0 } ?: return
        // Built with an empty file name; `skipOverrideUrlLoading` treats any URL starting with
        // this one as the page's own file.
        val url = NewsArticleHttpUrlFactory.articleAssets(port, page.article.publisherId, page.article.contentHash, "")
        // Repeated calls with the same URL don't reload a page that is already loaded.
        if (url == page.shownUrl) return
        page.shownUrl = url
        page.wrapper.webView.loadUrl(url)
    }

    private inner class PageListener(private val page: Page) : MraidWebViewWrapper.Listener {
        /**
         * Always returns true: every intercepted URL goes to the gallery or to the link listener,
         * never into this web view.
         */
        override fun contentInterceptedByClient(url: String): Boolean {
            if (webViewListener.photoGalleryUrlIntercepted(url, page.article)) return true
            webViewListener.onLinkClicked(url, page.article)
            return true
        }

        /** The page's own files load in place; everything else is a link. */
        override fun skipOverrideUrlLoading(webView: View, url: String): Boolean =
            Uri.parse(url).host == NewsArticleHttpUrlFactory.HOST && url.startsWith(page.shownUrl.orEmpty())

        /**
         * A null URL is dropped.
         */
        override fun onLinkClicked(url: String?) {
            url?.let { webViewListener.onLinkClicked(it, page.article) }
        }

        /**
         * On each successful load, the access value is fetched again and set as a JS string. For
         * example, "metered" gives `window.articleAccess = "metered";`. `observeOn` moves the call
         * onto the UI scheduler before the web view is touched.
         */
        override fun onWebViewLoaded(success: Boolean) {
            if (success) {
                articleAccess().observeOn(UiScheduler.scheduler).subscribe({ access ->
                    page.wrapper.evaluateJavascript("window.articleAccess = \"$access\";")
                }, { error -> Log.warn("Article access unknown: $error") })
            }
        }

        /**
         * A failed load is only logged; the page keeps whatever the web view shows.
         */
        override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
            Log.warn("Article page ${page.article.publisherId} failed: $errorCode $description")
        }

        override fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback) {
            webViewListener.onShowCustomView(view, callback)
        }

        override fun onHideCustomView(webView: WebView) {
            webViewListener.onHideCustomView()
        }

        /**
         * Ignored when there is no paywall provider.
         */
        override fun onOpenSignIn() {
            paywallInfoProvider?.onSignInClicked()
        }

        override fun onEventReceived(eventName: String?, eventValue: String?) {
            // "requestMeteredAccess" is the only page event acted on; any other name is ignored.
            if (eventName == "requestMeteredAccess") {
                paywallInfoProvider?.requestMeteredAccessToArticle(page.article)
            }
        }

        /**
         * The remaining callbacks do nothing; `shouldInterceptRequest` returning null leaves every
         * request to the web view and the article server.
         */
        override fun onClose() = Unit
        override fun onConsoleMessage(message: String?) = Unit
        override fun onProgressChanged(view: WebView, progress: Int) = Unit
        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = null
        override fun onPageCommitVisible(view: WebView, url: String) = Unit
        override fun onShowFileChooser(
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?,
        ): Boolean = false
        override fun onSetSwipingEnabled(enabled: Boolean) = Unit
        override fun onSetConsent(consentJson: String) = Unit
    }
}
