/*
 * Hosts a swipeable browser of news articles. The companion launchers check network state, paywall
 * access and the user's entitlement, refresh the content provider factory, and put the source
 * article id, display configuration, navigation source and flags into an intent. onCreate reads
 * those extras, builds the pager adapter, the swiper controller and a local article HTTP server,
 * and then setupView builds the toolbar, the meter strip and the swiper and moves to the source
 * article. Each page appearance updates the current article, title, share button, paywall overlay
 * and page-view analytics, and paywall callbacks re-run updatePaywall and may send a deferred page
 * view. Purchase, sign-in and paywall screens are shown through one tracked
 * PurchaseFlowViewPresenter in the overlay container.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope

import com.timesunion.newsapp.R

import fi.selbenix.ads.AdManager
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.tryCatch
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.Gesture.TAP
import fi.selbenix.maggio.library.event.onShareSheetOpen
import fi.selbenix.maggio.library.event.onLinkClickedFromArticle
import fi.selbenix.maggio.library.model.ArticleCloseMode.CLOSE_BUTTON
import fi.selbenix.maggio.library.model.ArticleCloseMode.SECTION_NAME
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.analytics.onArticlePaymeterConsumed
import fi.selbenix.maggio.library.news.analytics.onPaymeterGetAccessTapped
import fi.selbenix.maggio.library.news.asset.PhotoPathProvider
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.ui.FrontTabTrackerHolder
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.swiper.Swiper
import fi.selbenix.swiper.SwiperView
import fi.selbenix.swiper.SwiperViewController
import fi.selbenix.rxjava.Single

import java.io.File
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Acts as the listener or delegate for the pager adapter's web view and data set callbacks, the
 * swiper, photo path lookup, paywall info, paywall state and access changes, the purchase flow and
 * the meter overlay, so all of those route back into this activity.
 */
public class NewsArticleActivity :
    OrientationControlActivity(),
    NewsPagerAdapter.WebViewListener,

    Swiper.Delegate,
    NewsPagerAdapter.DataSetListener,
    PhotoPathProvider,
    PaywallInfoProvider,
    NewsPaywallArticleAccessStateListener,
    PurchaseFlowViewPresenter.Listener,
    NewsPaywallStateListener,
    PaywallMeterOverlay.Listener {

    private var swiperView: SwiperView? = null
    private lateinit var newsPagerAdapter: NewsPagerAdapter
    private var swiperController: SwiperViewController? = null
    private lateinit var newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration
    private var toolbarScrollIndicator: ToolbarScrollIndicator? = null
    private var titleView: TextView? = null
    private var showArticleCounter = false
    private lateinit var newsFullArticlesProvider: NewsFullArticlesProvider
    private var shareArticleButton: ImageButton? = null
    /**
     * Article of the page last reported by onPageDidAppear. It is null before the first page
     * appears or when the index is out of range. Paywall updates, sharing, closing and the
     * presenters all read it.
     */
    private var currentArticle: NewsArticle? = null
    /**
     * Set only while a metered access request from requestMeteredAccessToArticle is pending. This
     * lets newsPaywallDidChangeAccessState send the full page view that was held back while an
     * overlay showed. Page appearance and paywall state changes clear it.
     */
    private var analyticsRequestedAccessForArticle: NewsArticle? = null
    private var paywallMeterStripView: PaywallMeterStripView? = null
    /**
     * Started in onCreate and stopped in onDestroy. Its listening port is handed to every purchase
     * flow presenter this activity builds.
     */
    private var httpServer: NewsArticleHttpServer? = null
    /**
     * The single presenter this activity keeps. updatePaywallScreen disposes the previous one
     * before replacing it, and the close callbacks dispose it and set this field to null.
     */
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    private var overlayContainer: ViewGroup? = null

    private val adManagerHolder = AdManagerHolder
    private lateinit var adManager: AdManager
    /**
     * Built on first use in openGallery rather than while the activity is being constructed.
     */
    private val networkStateProvider by lazy { NetworkStateProvider(this) }
    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    /**
     * True from the moment onShowCustomView accepts a FrameLayout until onHideCustomView runs.
     * onBackPressed uses it to leave fullscreen video instead of closing the browser.
     */
    private var isDisplayingVideoInFullscreen: Boolean = false
    private var videoViewContainer: FrameLayout? = null
    /**
     * Pan fraction from the previous onPan call. Comparing it with the new fraction picks the
     * swipe gesture.
     */
    private var previousPercent: Float = 0f
    /**
     * Read from the intent in onCreate and switched to ARTICLE after each page appears. The first
     * page view therefore reports the launching source, and later events report ARTICLE.
     */
    private lateinit var navigationSource: PageViewEventListener.PageViewEventNavigationSource
    /**
     * Starts as TAP and is changed by onPan. Analytics events send whichever gesture was set last.
     */
    private var navigationGesture = Gesture.TAP

    private val eventListener: PageViewEventListener = PageViewAnalyticsEventWriter()
    private val paywall = NewsPaywallHolder.paywall
    private val newsPaywallHtmlProvider = Provider.static.assetPackHtmlProvider
    /**
     * Builds an article's paywall view model from the paywall and the asset pack HTML provider,
     * and is given updatePaywall as its callback.
     */
    private val paywallViewModelProvider = ViewModelProvider(paywall, newsPaywallHtmlProvider) { updatePaywall() }

    private var purchaseManager: PurchaseManager? = null
    private val subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier(this)

    /**
     * The second lambda passes store restore outcomes, together with the purchase descriptions, to
     * subscriptionRestoreUiNotifier.notifyUserIfNeeded.
     */
    private val paywallIapContext: PaywallIapContext = PaywallIapContext(
        { true },
        { descriptions: InAppPurchaseDescriptions, restored: Boolean ->
            subscriptionRestoreUiNotifier.notifyUserIfNeeded(descriptions, restored)
        }
    )

    private val frontTabTracker = FrontTabTrackerHolder.frontTabTracker
    private val screenTracker = ScreenTrackerHolder.screenTracker
    private val previousAnalyticsDataTracker = PreviousScreenAnalyticsDataTrackerHolder.tracker
    private var articleLinkHandler: NewsArticleLinkHandler? = null
    /**
     * Read from the MODAL extra. When it is true, configureCloseMode shows the close button and
     * updateTitle never shows the section name.
     */
    private var modal: Boolean = false

    /**
     * Read when the activity instance is created. The launchers update this holder just before
     * starting the activity, and onCreate throws when the factory is null.
     */
    private val articleProviderFactory = NewsArticlesSwiperContentProviderFactoryHolder.articleProviderFactory
    private var articleOpener: NewsArticleOpener? = null

    /**
     * NewsPagerAdapter.WebViewListener
     */
    override fun onLinkClicked(url: String, article: NewsArticle) {
        // Reports the click first and then routes the URL. With no link handler, or when the URL
        // does not parse, the link opens externally. Otherwise the handler may load the linked
        // content inside the app and calls back with whether it did.
        onLinkClickedFromArticle(url, article)
        articleLinkHandler?.let { handler ->
            var completionCalled = false
            // The handler may call this before handleUrl returns or later, and completionCalled
            // records which. That way the loading indicator is shown only while a call is still to
            // come. An unhandled link falls back to the external opener.
            val callback: (Boolean) -> Unit = { handled ->
                completionCalled = true
                val bar: FrameLayout? =
                    findViewById(fi.selbenix.maggio.library.standalone.R.id.loadContentFromLinkIndicator)
                bar?.visibility = View.GONE
                if (!handled) {
                    CommonIntentLauncher.openUrl(url, this@NewsArticleActivity)
                }
            }
            // URL(url) throws MalformedURLException on a string it cannot parse. A null result
            // here sends the raw string to the external opener below.
            val validUrl = tryCatch { URL(url) }
            validUrl?.toString()?.let { externalWebUrl ->
                if (!handler.handleUrl(externalWebUrl, callback)) {
                    CommonIntentLauncher.openUrl(externalWebUrl, this@NewsArticleActivity)
                } else if (!completionCalled) {
                    // The handler is still loading the linked content
                    val bar: FrameLayout? =
                        findViewById(fi.selbenix.maggio.library.standalone.R.id.loadContentFromLinkIndicator)
                    bar?.visibility = View.VISIBLE
                }
            } ?: CommonIntentLauncher.openUrl(url, this@NewsArticleActivity)
        } ?: CommonIntentLauncher.openUrl(url, this@NewsArticleActivity)
    }

    override fun photoGalleryUrlIntercepted(url: String, article: NewsArticle): Boolean {
        // A URL counts as a gallery link when a photo in one of the article's galleries matches
        // it. The matching photo's position becomes the starting page. Returns false when no
        // gallery holds a matching photo.
        return photoGalleryFromUrl(url, article)?.let { photos ->

            val index = photos.indexOfFirst { photo -> photo.matchesUrl(url) }
            // Asset downloads start before the gallery opens, so photos still missing locally can
            // arrive while it is on screen.
            startLoadingGalleryPhotos(article)
            openGallery(photos, index, article)
            true
        } ?: false
    }

    override fun onSignInClicked() {
    }

    override fun paywallViewModel(article: NewsArticle): ViewModel {
        return paywallViewModelProvider.viewModel(article)
    }

    /**
     * Asks the paywall for the article's access state asynchronously. Only
     * CanBeAccessedViaMeteredPaywall leads to a request, with this activity registered as the
     * listener for that article so newsPaywallDidChangeAccessState hears the result. Other states
     * do nothing, and an error is only logged.
     */
    override fun requestMeteredAccessToArticle(article: NewsArticle) {
        val paywall = paywall ?: return
        paywall.accessStateForArticle(article).subscribe({ accessState ->
        if (accessState == NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
            analyticsRequestedAccessForArticle = article
            paywall.addArticleListener(this, NewsArticleIdentification(article))
            paywall.requestMeteredAccessToArticle(article)

            // indexOf gives -1 for an article the provider does not hold. sectionNameForPageIndex
            // then looks for page 0, which matches only sections numbered 0 or below, so with
            // sections numbered from 1 the section is an empty string.
            val index = newsFullArticlesProvider.articles.indexOf(article)
            onArticlePaymeterConsumed(
                clickedArticle = article,
                navigationSource = navigationSource,
                gesture = navigationGesture,
                section = sectionNameForPageIndex(index, newsFullArticlesProvider),
                availableArticles = paywall.numberOfRemainingFreeArticles,
                consumedArticles = paywall.numberOfUsedFreeArticles,
                maxArticles = paywall.numberOfFreeArticlesForPeriod,
                wasPaymeterConsumed = paywall.paymeterConsumedByArticle(article)
            )
        }
        }, { error -> fi.selbenix.common.Log.warn("Paywall state of ${article.publisherId} unknown: $error") })
    }

    /**
     * Swiper.Delegate
     */
    override fun onPageDidAppear(pageIndex: Int) {
        // currentArticle must be set before updateShareButtonVisibility and updatePaywall run,
        // because both read it.
        screenTracker.currentScreenChanged(SCREEN_NAME_SWIPE)
        currentArticle = articleAtIndex(pageIndex)
        newsPagerAdapter.mraidWebViewWrapperAtIndex(pageIndex)?.didAppear()
        toolbarScrollIndicator?.setCurrentStep(pageIndex)

        updateTitle(pageIndex)
        updateShareButtonVisibility()
        updatePaywall()
        currentArticle?.let { article ->
            val viewModel = paywallViewModelProvider.viewModel(article)
            // A page that shows a full paywall, a meter overlay or a paywall overlay gets only the
            // overlay event. The full page view is sent here only when all three files are null.
            // Otherwise it is sent later by newsPaywallDidChangeAccessState, once metered access
            // comes through.
            val shouldSkipSending = viewModel.meterOverlayFile != null || viewModel.paywallOverlayFile != null
            if (viewModel.paywallFile == null && !shouldSkipSending) {
                analyticsSendOnNavigatedToPage(article, pageIndex)
            } else {
                eventListener.onNavigatedToPageWithOverlay(article)
            }
            previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(article.analyticsData)
        }

        // Set after the analytics calls, so the source from the intent reaches only the first page
        // view. The pending access request is dropped because a new page is now current.
        navigationSource = PageViewEventListener.PageViewEventNavigationSource.ARTICLE
        analyticsRequestedAccessForArticle = null
    }

    override fun onPageDidDisappear(pageIndex: Int) {
        newsPagerAdapter.mraidWebViewWrapperAtIndex(pageIndex)?.didDisappear()
    }

    override fun onPan(percent: Float, leftPageIndex: Int, direction: Int) {
        // A positive percent that grew since the last call records LEFT_SWIPE, and one that shrank
        // or stayed the same records RIGHT_SWIPE. A percent of zero or below keeps the previous
        // gesture.
        if (percent > 0) {
            navigationGesture =
                if (previousPercent < percent) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE
        }
        previousPercent = percent

        // leftPercent works out equal to percent. Example: percent 0.25 gives rightPercent 0.75
        // and leftPercent 0.25.
        val rightPercent = 1 - percent
        val leftPercent = 1 - rightPercent
        // currentOnLeft holds when panning with no page on the left (leftPageIndex -1).
        // currentOnRight holds for direction -1 when the last page is on the left. In those edge
        // pans the toolbar slides upward in step with the pan; otherwise it stays at y 0.
        val currentOnLeft = leftPageIndex == -1 && direction != 0
        val currentOnRight = direction == -1 && leftPageIndex == newsPagerAdapter.pageCount - 1
        val liveImage = !currentOnLeft && !currentOnRight

        if (currentOnLeft) {
            // Example: a height of 100 and percent 0.25 give y = -(100 * 0.75) = -75, so the bar
            // is mostly hidden. At percent 1 it is back at 0.
            toolbarScrollIndicator?.y = -((toolbarScrollIndicator?.height ?: 0) * rightPercent)
        }

        if (currentOnRight) {
            // Here the offset grows with percent: a height of 100 and percent 0.25 give y = -25.
            toolbarScrollIndicator?.y = -((toolbarScrollIndicator?.height ?: 0) * leftPercent)
        }

        if (liveImage) {
            toolbarScrollIndicator?.y = 0f
        }
        toolbarScrollIndicator?.setScrollIndicatorProgress(percent, leftPageIndex, direction)
    }

    override fun localPathFromLocalName(localName: String, articleUuid: String): String {
        // UUID.fromString throws IllegalArgumentException on a malformed articleUuid. The returned
        // path joins the article's directory, found inside its feed asset directory, with
        // localName.
        val uuid = UUID.fromString(articleUuid)
        val assetDir = newsFullArticlesProvider.feedAssetDirForArticle(uuid)
        val articleDir = assetDir?.assetDirPathForArticle(articleUuid)

        return File(articleDir, localName).absolutePath
    }

    /**
     * Activity
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate. When it leaves the activity finishing, the rest of setup is
        // skipped.
        startLaunchActivityIfNeeded(this, savedInstanceState)
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }

        hideActionBar()
        adManager = adManagerHolder.adManager()

        // Required: a missing or null configuration extra makes onCreate throw
        // IllegalStateException.
        newsArticlesDisplayConfiguration = intent.getParcelableExtra(KEY_NEWS_DISPLAY_CONFIGURATION)
            ?: throw IllegalStateException("articlesDisplayConfiguration is null")
        var adSlotIdentifier: String? = intent.getStringExtra(KEY_GLOBAL_AD_SLOT_IDENTIFIER)
        navigationSource = intent.getSerializableExtra(NAVIGATION_SOURCE)
            as PageViewEventListener.PageViewEventNavigationSource

        // The two paywall?.run arguments pass this activity only when a paywall exists, and null
        // otherwise. The lambda re-reads currentArticle on each call, so it gives the access state
        // of whichever page is current at that moment.
        newsPagerAdapter = NewsPagerAdapter(
            this,
            this,
            this@NewsArticleActivity,
            this@NewsArticleActivity.paywallIapContext,
            { this@NewsArticleActivity.articleAccess(this@NewsArticleActivity.currentArticle) },
            paywall?.run { this@NewsArticleActivity },
            paywall?.run { this@NewsArticleActivity }
        )
        swiperController = SwiperViewController(this@NewsArticleActivity, newsPagerAdapter, this)
        // A local ad slot overrides the global one
        intent.getStringExtra(KEY_LOCAL_AD_SLOT_IDENTIFIER)?.let {
            adSlotIdentifier = it
        }
        adSlotIdentifier?.let { identifier ->
            swiperController?.configureSlotAds(adManager, identifier)
        }
        // The companion launchers install this factory before starting the activity. Without one,
        // onCreate throws.
        newsFullArticlesProvider = articleProviderFactory?.invoke()
            ?: throw IllegalStateException("no article provider factory available")
        // With no registered feed provider factory, falls back to a lambda that always returns
        // null.
        val fileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider
            ?: { null }
        // networking is a lambda, so Provider.async is read each time the server asks for it
        // rather than once here. The server is started before the adapter receives it.
        httpServer = NewsArticleHttpServer(
            newsFullArticlesProvider,
            fileProvider,
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor,
            0,
            networking = { Provider.async?.newsNetworking },
        ).also { server -> server.start() }

        // The server must be assigned before this call; the !! relies on the assignment just
        // above.
        newsPagerAdapter.setArticlesProvider(newsFullArticlesProvider, httpServer!!)
        // Ties paywall state changes to newsPaywallDidChangeState, but only when a paywall exists.
        paywall?.addStateListener(this@NewsArticleActivity)
        purchaseManager = Provider.async?.purchaseManagerFactory?.create(this, paywallIapContext)
        // In-app link handling is set up only when the launcher passed the extractor script.
        // Without it, onLinkClicked sends every link to the external opener. The handler opens
        // linked articles detached and passes the outcome on.
        intent.getStringExtra(ARTICLES_LINK_ID_EXTRACTOR_JS)?.let {
            articleLinkHandler = NewsArticleLinkHandler(it) { articleId, completion ->
                openArticle(articleId, true, completion)
            }
        }
        modal = intent.getBooleanExtra(MODAL, false)
        articleOpener = NewsArticleOpener.factory?.newArticleOpener()

        // setupView relies on the adapter, the controller and the display configuration built
        // above.
        setupView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // Only a FrameLayout custom view is shown. It fills the overlay container, the window goes
        // fullscreen and every orientation is allowed, until onHideCustomView undoes all three.
        if (view is FrameLayout) {
            isDisplayingVideoInFullscreen = true
            videoViewContainer = view
            overlayContainer?.addView(videoViewContainer, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            enableFullOrientationSupport()
        }
    }

    override fun onHideCustomView() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        overlayContainer?.removeView(videoViewContainer)
        isDisplayingVideoInFullscreen = false
        videoViewContainer = null

        setDefaultOrientationSupport()
    }

    override fun onBackPressed() {
        // Back first leaves fullscreen video. Otherwise it points the front tab tracker at the
        // current article's tab before the normal back handling, which also pops the photo gallery
        // fragment when one is open.
        if (isDisplayingVideoInFullscreen) {
            onHideCustomView()
        } else {
            updateFrontTabTracker()
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // The analytics listener is closed on every pause, as well as in onDestroy.
        eventListener.onClose()
    }

    override fun onDestroy() {
        // Stops the article server, closes analytics, disposes the purchase manager and
        // invalidates the link handler, all before the framework teardown.
        httpServer?.stop()
        eventListener.onClose()
        purchaseManager?.dispose()
        articleLinkHandler?.invalidate()
        super.onDestroy()
    }

    override fun onStartPurchase(productIdentifier: String) {
        // An unknown product identifier does nothing. The current presenter, which may be null,
        // becomes the purchase error listener before the purchase starts.
        val product = paywallIapContext.productForIdentifier(productIdentifier)
        product?.also { product ->
            paywallIapContext.setPurchaseErrorListener(purchaseFlowViewPresenter)
            purchaseManager?.purchase(product)
        }
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    override fun onCloseViewRequest() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
    }

    override fun onCloseButtonClicked() {
        // A presenter opened as the full paywall closes the whole browser through closeSwiper,
        // with dispose given false. Presenters opened from the meter strip are disposed with true,
        // and the article stays open.
        val closeToOverlay = purchaseFlowViewPresenter?.initialContext == "paywall"
        purchaseFlowViewPresenter?.dispose(!closeToOverlay)
        purchaseFlowViewPresenter = null
        if (closeToOverlay) {
            closeSwiper()
        }
    }

    override fun onPaywallMeterSubscribe() {
        // Nothing happens when the asset pack has no paywall screen file or the overlay container
        // is missing. The initialContext "purchase" makes onCloseButtonClicked keep the article
        // open when this screen closes.
        val contextFile = AssetPackHtmlFile.PaywallScreen.takeIf { newsPaywallHtmlProvider.paywallScreenFile != null } ?: return
        val overlayView = overlayContainer ?: return
        val presenter = PurchaseFlowViewPresenter(
                httpServerPort = httpServer?.getListeningPort(),
                htmlProvider = newsPaywallHtmlProvider,
                initialHtmlFile = contextFile,
                containerView = overlayView,
                paywall = paywall,
                iapContext = paywallIapContext,
                accessInformation = articleAccess(currentArticle),
                scope = lifecycleScope,
                initialContext = "purchase")
        presenter.listener = this
        presenter.presentView(articleContext(currentArticle))
        purchaseFlowViewPresenter = presenter
    }

    override fun onPaywallMeterSignIn() {
        // Works like onPaywallMeterSubscribe, but starts on the sign-in screen and uses
        // initialContext "signin".
        val contextFile = AssetPackHtmlFile.SignInScreen.takeIf { newsPaywallHtmlProvider.signInScreenFile != null } ?: return
        val overlayView = overlayContainer ?: return
        val presenter = PurchaseFlowViewPresenter(
                httpServerPort = httpServer?.getListeningPort(),
                htmlProvider = newsPaywallHtmlProvider,
                initialHtmlFile = contextFile,
                containerView = overlayView,
                paywall = paywall,
                iapContext = paywallIapContext,
                accessInformation = articleAccess(currentArticle),
                scope = lifecycleScope,
                initialContext = "signin")
        presenter.listener = this
        presenter.presentView(articleContext(currentArticle))
        purchaseFlowViewPresenter = presenter
    }

    override fun onResetMeterClicked() {
        // Disposes any presenter and then resets the paywall meter through debug_resetMeter.
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
        paywall?.debug_resetMeter()
    }

    override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) {
        // Any paywall state change refreshes the paywall views and drops the pending access
        // request, so no deferred page view follows it.
        updatePaywall()
        analyticsRequestedAccessForArticle = null
    }

    override fun newsPaywallDidChangeAccessState(
        newsPaywall: NewsPaywall,
        article: NewsArticleIdentification
    ) {
        updatePaywall()
        val requestedArticle = analyticsRequestedAccessForArticle
        // A page view is sent only when the change concerns the requested article and that article
        // is still current. It uses the swiper's current page index.
        if (requestedArticle != null && NewsArticleIdentification(requestedArticle) == article &&
                currentArticle == requestedArticle) {
            val pageIndex = swiperView?.currentPageIndex ?: return
            analyticsSendOnNavigatedToPage(requestedArticle, pageIndex)
        }
        analyticsRequestedAccessForArticle = null
    }

    private fun openGallery(
        photos: List<NewsPhoto>,
        index: Int,
        article: NewsArticle
    ) {
        // Offline, only photos with a local file are offered, and if none remain no gallery opens.
        // Example: three photos offline, one of them with a localName, leaves one photo.
        val filteredPhotos = if (networkStateProvider.isInternetConnectionAvailable) {
            photos
        } else {
            photos.filter { photo -> photo.localName != null }
        }

        if (filteredPhotos.isEmpty()) {
            return
        }

        val articleIndex = newsFullArticlesProvider.articles.indexOf(article)
        val sectionName = sectionNameForPageIndex(articleIndex, newsFullArticlesProvider)
        // A negative index, such as -1 from indexOfFirst, starts the gallery at the first photo.
        val startPosition = maxOf(0, index)
        val fragment = PhotoGalleryFragment.newInstance(
            photos = ArrayList(filteredPhotos),
            initialPosition = startPosition,
            article = article,
            sectionName = sectionName,
            flowName = FLOW_NAME_ARTICLE
        )
        // The gallery is added over the overlay container and onto the back stack, so back removes
        // the gallery rather than the activity.
        supportFragmentManager.beginTransaction().apply {
            add(R.id.m_overlay_container, fragment, FRAGMENT_TAG_PHOTO_GALLERY_FRAGMENT)
            addToBackStack(PHOTO_GALLERY_BACKSTACK_ENTRY)
            commit()
        }
    }

    private fun analyticsSendOnNavigatedToPage(
        article: NewsArticle,
        index: Int
    ) {
        val paywall = paywall
        // Shared by onPageDidAppear and the deferred access callback. Without a paywall the counts
        // are 0 and wasPaymeterConsumed is false.
        eventListener.onNavigatedToPage(
            article = article,
            navigationSource = navigationSource,
            gesture = navigationGesture,
            section = sectionNameForPageIndex(index, newsFullArticlesProvider),
            availableArticles = paywall?.numberOfRemainingFreeArticles ?: 0,
            consumedArticles = paywall?.numberOfUsedFreeArticles ?: 0,
            maxArticles = paywall?.numberOfFreeArticlesForPeriod ?: 0,
            wasPaymeterConsumed = paywall?.paymeterConsumedByArticle(article) ?: false)
    }

    private fun photoGalleryFromUrl(url: String, article: NewsArticle): List<NewsPhoto>? {
        // Returns the first gallery holding a photo that matches the URL. Returns null when the
        // article has no galleries or none of them match.
        return article.photoGalleries?.firstOrNull { gallery ->
            gallery.any { photo -> photo.matchesUrl(url) }
        }
    }

    private fun startLoadingGalleryPhotos(article: NewsArticle) {
        val articleId = article.uuid()
        // Starts two downloads: the photos the article HTML needs and the gallery photos. Their
        // callbacks ignore the outcome, and nothing happens when the article has no content
        // provider.
        val articleProvider = newsFullArticlesProvider.articleContentProviderForArticle(articleId)
        articleProvider?.downloadAssetsForArticle(
            article = article,
            type = NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML,
            callback = { }
        )
        articleProvider?.downloadAssetsForArticle(
            article = article,
            type = NewsArticleAssetType.GALLERY_PHOTOS,
            callback = { }
        )
    }

    private fun updateFrontTabTracker() {
        // Does nothing without a current article or a tab for it.
        currentArticle?.let {
            newsFullArticlesProvider.tabIdForArticle(it)?.let { tabId ->
                frontTabTracker.frontTabChangedToTab(tabId)
            }
        }
    }

    private fun openArticle(articleId: String, detached: Boolean, completion: (Boolean) -> Unit) {
        val articleOpener = articleOpener
        // Without an article opener the completion gets false at once. That makes the callback in
        // onLinkClicked open the link externally.
        if (articleOpener != null) {
            val navigationSource = PageViewEventListener.PageViewEventNavigationSource.ARTICLE
            articleOpener.openArticleId(articleId, navigationSource, detached, completion)
        } else {
            completion(false)
        }
    }

    private fun updatePaywall() {
        // Refreshes the full paywall screen, the meter strip and the pager's views from the
        // current article's view model. With no current article nothing changes.
        currentArticle?.let { article ->
            val viewModel = paywallViewModelProvider.viewModel(article)
            updatePaywallScreen(viewModel.paywallFile, article)
            updateMeterStrip(viewModel.meterStripText, viewModel.meterStripGetAccessText)
            newsPagerAdapter.modifyViewsIfNeededByPaywall()
        }
    }

    private fun updatePaywallScreen(paywallFile: File?, article: NewsArticle) {
        // Returns early when there is no overlay container or no paywall file, leaving any
        // existing presenter in place.
        val overlayView = overlayContainer ?: return
        val contextFile = paywallFile?.let { AssetPackHtmlFile.File(it.name) } ?: return
        // The new presenter takes the IAP context's callback (the store's products, purchase and
        // restore outcomes), so its page replaces the current one instead of stacking over it.
        purchaseFlowViewPresenter?.dispose(true)
        val presenter = PurchaseFlowViewPresenter(
                httpServerPort = httpServer?.getListeningPort(),
                htmlProvider = newsPaywallHtmlProvider,
                initialHtmlFile = contextFile,
                containerView = overlayView,
                paywall = paywall,
                iapContext = paywallIapContext,
                accessInformation = articleAccess(article),
                scope = lifecycleScope,
                initialContext = "paywall")
        presenter.listener = this
        presenter.presentView(articleContext(currentArticle))
        purchaseFlowViewPresenter = presenter
    }

    private fun updateMeterStrip(text: String?, getAccess: String?) {
        // A non-null meter text makes the toolbar taller by the strip height resource and fills
        // the strip. A null text shrinks the toolbar back to the action bar height without
        // clearing the strip's texts.
        if (text != null) {
            setToolbarAdditionalHeight(resources.getDimensionPixelSize(R.dimen.m_paywall_meter_strip_height))
            paywallMeterStripView?.apply {
                setText(text)
                setGetAccessText(getAccess)
            }
        } else {
            setToolbarAdditionalHeight(0)
        }
    }

    private fun articleAtIndex(index: Int): NewsArticle? {
        // Out-of-range indices, including -1, give null instead of throwing.
        return if (index in newsFullArticlesProvider.articles.indices) {
            return newsFullArticlesProvider.articles[index]
        } else {
            null
        }
    }

    private fun setToolbarAdditionalHeight(additionalHeight: Int) {
        // The height is always the action bar height plus the extra height, so passing 0 resets
        // it.
        toolbarScrollIndicator?.layoutParams?.height = UIUtils.actionBarHeight(this) + additionalHeight
    }

    private fun closeSwiper() {
        // originalAdapter holds the current article. The close event and the front tab update
        // happen only when a page is current. After that the screen change and the section front's
        // analytics data are reported, and the activity finishes with the slide-down animation.
        val originalAdapter = currentArticle
        if (originalAdapter != null) {
            val index = newsFullArticlesProvider.articles.indexOf(originalAdapter)
            val sectionName = sectionNameForPageIndex(index, newsFullArticlesProvider)
            val paywall = paywall
            onArticlesViewClosed(
                article = originalAdapter,
                navigationSource = navigationSource,
                gesture = navigationGesture,
                section = sectionName,
                availableArticles = paywall?.numberOfRemainingFreeArticles ?: 0,
                consumedArticles = paywall?.numberOfUsedFreeArticles ?: 0,
                maxArticles = paywall?.numberOfFreeArticlesForPeriod ?: 0,
                wasPaymeterConsumed = paywall?.paymeterConsumedByArticle(originalAdapter) ?: false)
            updateFrontTabTracker()
        }
        screenTracker.currentScreenChanged(SCREEN_NAME_INSTRUCTION_FRONT_TAB)
        previousAnalyticsDataTracker?.apply {
            userDidNavigateToScreenWithAnalyticsData(currentSectionFrontAnalyticsData)
        }
        finish()
        overridePendingTransition(R.anim.m_fade_in, R.anim.m_slide_out_down)
    }

    private fun setupView() {
        // Builds the views in this order: layout, toolbar, optional meter strip, top bar content,
        // colours, then the swiper. When the controller has no swiper view, it returns before the
        // close mode, share button and start position are set.
        setContentView(R.layout.m_news_swiper)
        val swiperViewContainer = findViewById<FrameLayout>(R.id.m_articles_swiperview_container)
        toolbarScrollIndicator =
            findViewById<ToolbarScrollIndicator>(R.id.m_articles_toolbar_scrollindicator)
        overlayContainer = findViewById(R.id.m_overlay_container)
        // The meter strip exists only when there is a paywall. Its get-access button opens the
        // purchase flow and reports the tap for the current article.
        paywall?.let {
            val extraContainer:FrameLayout? = toolbarScrollIndicator?.findViewById(R.id.m_extra_content_container)
            paywallMeterStripView = PaywallMeterStripView(this,
                    newsArticlesDisplayConfiguration.paymeterBackgroundColor,
                    newsArticlesDisplayConfiguration.paymeterTextColor).apply {
                setOnGetAccessClickListener(View.OnClickListener {
                    onPaywallMeterSubscribe()
                    currentArticle?.let { article ->
                        onPaymeterGetAccessTapped(article)
                    }
                })
            }
            extraContainer?.addView(paywallMeterStripView)
        }
        val topBarContent = layoutInflater.inflate(
            R.layout.m_articles_top_bar_content, toolbarScrollIndicator, false)
        val topScrollBarContent: ViewGroup? =
            toolbarScrollIndicator?.findViewById<ViewGroup>(R.id.m_top_scroll_bar_content)
        topScrollBarContent?.addView(topBarContent)
        // The step count comes from the adapter's current page count. dataSetUpdated resets it
        // when the pages change.
        toolbarScrollIndicator?.setNumSteps(newsPagerAdapter.pageCount)
        titleView = toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_title)
        titleView?.setTextColor(newsArticlesDisplayConfiguration.articleBrowserForegroundColor)
        val indicator = toolbarScrollIndicator?.findViewById<View>(
            R.id.m_scroll_indicator)
        val indicatorBackground = toolbarScrollIndicator?.findViewById<View>(
            R.id.m_scroll_indicator_background)
        showArticleCounter = newsArticlesDisplayConfiguration.showArticleCounter
        indicator?.setBackgroundColor(newsArticlesDisplayConfiguration.articleBrowserTintColor)
        indicatorBackground?.setBackgroundColor(
            newsArticlesDisplayConfiguration.articleBrowserDividerColor)

        swiperView = swiperController?.swiperView ?: return
        swiperView?.layoutParams = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.MATCH_PARENT)
        configureCloseMode(newsArticlesDisplayConfiguration)
        shareArticleButton =
            toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_share_article_button)
        shareArticleButton?.setOnClickListener { shareCurrentArticle() }
        shareArticleButton?.setColorFilter(newsArticlesDisplayConfiguration.articleBrowserTintColor)
        // Pages the adapter got before the swiper view was set here were not handed on to it.
        swiperView!!.reloadData()
        swiperViewContainer.addView(swiperView)
        // Moves to the source article only after the swiper is in its container.
        setStartPosition(swiperView!!)
    }

    private fun updateShareButtonVisibility() {
        val url = currentArticle?.shareLinkUrl
        // The button is hidden for a null or empty share URL.
        if (url.isNullOrEmpty()) {
            shareArticleButton?.visibility = View.GONE
        } else {
            shareArticleButton?.visibility = View.VISIBLE
        }
    }

    private fun shareCurrentArticle() {
        // Shares nothing without a current article or a share URL. The text sent is the title, a
        // space and the URL: a title T and URL U give "T U".
        val articleToShire = currentArticle ?: return
        val url = articleToShire.shareLinkUrl
        if (url.isNullOrEmpty()) {
            return
        }
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT,
            articleToShire.title + " " + articleToShire.shareLinkUrl)

        onShareSheetOpen()
        // From API 22 the chooser gets an IntentSender from a broadcast PendingIntent for
        // ArticleShareIntentReceiver, and Android notifies it of the chosen target. Older versions
        // use a plain chooser. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
        // across shares.
        if (Build.VERSION.SDK_INT >= 22) {
            val intent = Intent(this, ArticleShareIntentReceiver::class.java)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT
            val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, flags)
            val chooserIntent = Intent.createChooser(shareIntent, null, pendingIntent.intentSender)
            startActivity(chooserIntent)
        } else {
            val chooserIntent = Intent.createChooser(shareIntent, null)
            startActivity(chooserIntent)
        }
    }

    /**
     * NewsPagerAdapter.DataSetListener
     */

    override fun dataSetUpdated() {
        // Before setupView both views are null and this does nothing. The reloadData call in
        // setupView covers pages delivered earlier.
        val swiperView = swiperView
        val toolbarScrollIndicator = toolbarScrollIndicator
        if (swiperView != null && toolbarScrollIndicator != null) {
            swiperView.reloadData()
            toolbarScrollIndicator.setNumSteps(newsPagerAdapter.pageCount)
            toolbarScrollIndicator.setCurrentStep(swiperView.currentPageIndex)
        }
    }

    private fun articleAccess(article: NewsArticle?): Single<String> {
        // Gives "unknown" when there is no paywall.
        return paywall?.accessHtmlContextStateForArticle(article) ?: Single.just("unknown")
    }

    /**
     * A null article gives null. Otherwise the article's identification is paired with
     * NavigationSource.UniversalLink, however the browser was opened.
     */
    private fun articleContext(article: NewsArticle?): ArticleContext? =
        article?.let { ArticleContext(NewsArticleIdentification(it), NavigationSource.UniversalLink) }

    private fun configureCloseMode(newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration) {
        val container = toolbarScrollIndicator?.findViewById<LinearLayout>(R.id.m_articles_top_bar_container)
        val closeButton: Button? =
            toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_close_button)
        val backButton: ImageButton? =
            toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_back_button)
        val sectionTitleTextView: TextView? =
                toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_title)
        // Any close mode other than CLOSE_BUTTON in a non-modal browser shows a tinted back button
        // and makes the section title tappable, and both close the swiper. CLOSE_BUTTON or a modal
        // browser shows a localized close button, pads the title and hides the back button.
        if (newsArticlesDisplayConfiguration.articleCloseMode !== CLOSE_BUTTON && !modal) {
            closeButton?.visibility = View.GONE
            backButton?.visibility = View.VISIBLE
            backButton?.setColorFilter(newsArticlesDisplayConfiguration.articleBrowserTintColor)
            sectionTitleTextView?.setTextColor(newsArticlesDisplayConfiguration.articleBrowserTintColor)
            backButton?.setOnClickListener { closeSwiper() }
            sectionTitleTextView?.setOnClickListener { closeSwiper() }
            val padding = resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_horizontal_padding)
            container?.setPadding(padding, 0, padding, 0)

        } else {
            closeButton?.visibility = View.VISIBLE
            closeButton?.setOnClickListener { closeSwiper() }
            val buttonText = localeContext.getString(R.string.ui_close_button)
            closeButton?.text = buttonText
            closeButton?.setTextColor(newsArticlesDisplayConfiguration.articleBrowserTintColor)
            sectionTitleTextView?.setPadding(resources.getDimensionPixelSize(
                    R.dimen.m_articles_top_bar_title_left_padding), 0, 0, 0)
            backButton?.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateTitle(pageIndex: Int) {
        // Falls back to the default section title when no section matches the page.
        val title: String? = titleFromSection(pageIndex, newsFullArticlesProvider) ?:
                localeContext.getString(R.string.ui_default_news_section_title)
        // Precedence is the article counter, then the section name, then an empty title. Example:
        // with the counter on, index 2 of 7 pages shows "3 / 7". With a single page the counter is
        // skipped.
        if (showArticleCounter && newsPagerAdapter.pageCount > 1) {
            titleView?.text = "${pageIndex + 1} / ${newsPagerAdapter.pageCount}"
        } else if (newsArticlesDisplayConfiguration.articleCloseMode === SECTION_NAME && !modal){
            titleView?.text = title
        } else {
            titleView?.text = ""
        }
    }

    private fun setStartPosition(swiperView: SwiperView) {
        // The id must parse as a UUID. The start page is the index of the first article with that
        // UUID.
        val sourceArticleId = intent.getStringExtra(SOURCE_ARTICLE_ID)
        val uuid = UUID.fromString(sourceArticleId)
        newsFullArticlesProvider.articles.apply {
            val newPageIndex = indexOfFirst { article ->
                article.uuid() == uuid
            }
            toolbarScrollIndicator?.setCurrentStep(newPageIndex)
            swiperView.setCurrentPageIndex(newPageIndex, false)
        }
    }

    /**
     * The public keys name the intent extras that the launchers below write and onCreate reads.
     */
    companion object {
        const val KEY_GLOBAL_AD_SLOT_IDENTIFIER = "global_ad_slot_identifier"
        const val KEY_LOCAL_AD_SLOT_IDENTIFIER = "local_ad_slot_identifier"
        const val KEY_NEWS_DISPLAY_CONFIGURATION = "news_display_configuration"
        const val NAVIGATION_SOURCE = "navigation_source"
        const val SOURCE_ARTICLE_ID = "source_article_id"
        const val ARTICLES_LINK_ID_EXTRACTOR_JS = "articles_link_id_extractor_js"
        const val MODAL = "modal"
        private const val SCREEN_NAME_SWIPE = "ArticlePageSwipe"
        private const val SCREEN_NAME_INSTRUCTION_FRONT_TAB = "CloseArticleSwiper"
        private const val FRAGMENT_TAG_PHOTO_GALLERY_FRAGMENT = "photo_gallery"
        private const val PHOTO_GALLERY_BACKSTACK_ENTRY = "Photo Gallery"
        private const val FLOW_NAME_ARTICLE = "article"
        const val ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"

        @JvmStatic
        fun startActivityForRemoteArticle(
            activity: Activity,
            article: NewsArticle,
            newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            userProfile: UserProfile
        ): Boolean {
            // Offline, no intent is built and false is returned. The content provider factory is
            // updated for the remote article only once the intent exists, so onCreate reads it
            // after the update.
            createIntentForRemoteArticle(activity, article, newsArticlesDisplayConfiguration, navigationSource, userProfile)?.let { intent ->
                NewsArticlesSwiperContentProviderFactoryHolder.updateFactoryForRemoteArticle(article)
                activity.startActivity(intent)
                activity.overridePendingTransition(
                        R.anim.m_slide_fade_in_up, R.anim.m_fade_out)
                return true
            }
            return false
        }

        /**
         * Creates an intent that opens a remote article modally.
         */
        @JvmStatic
        private fun createIntentForRemoteArticle(
            fromActivity: Activity,
            article: NewsArticle,
            newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            profile: UserProfile
        ): Intent? {
            val networkStateProvider = NetworkStateProvider(fromActivity)
            // Being offline blocks any remote article and shows a long toast. The intent always
            // marks the browser modal and carries no ad slot.
            if (!networkStateProvider.isInternetConnectionAvailable) {
                Toast.makeText(
                    fromActivity,
                    LocaleContextHolder.INSTANCE.localeContext
                        .getString(R.string.ui_article_not_available_in_offline_mode),
                    Toast.LENGTH_LONG
                ).show()
                return null
            }
            val articlesActivityIntent = Intent(fromActivity, NewsArticleActivity::class.java)
            articlesActivityIntent.putExtra(SOURCE_ARTICLE_ID, article.uuid().toString())
            articlesActivityIntent.putExtra(KEY_NEWS_DISPLAY_CONFIGURATION, newsArticlesDisplayConfiguration)
            articlesActivityIntent.putExtra(NAVIGATION_SOURCE, navigationSource)
            articlesActivityIntent.putExtra(MODAL, true)
            profile.appConfig?.newsConfig?.articlesLinkIdExtractorJs?.let { articleLinkIdExtractorJs ->
                articlesActivityIntent.putExtra(ARTICLES_LINK_ID_EXTRACTOR_JS, articleLinkIdExtractorJs)
            }
            return articlesActivityIntent
        }

        @JvmStatic
        fun startActivity(
            activity: Activity,
            newsAccess: NewsAccess,
            userProfile: UserProfile,
            articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            localAdSlotIdentifier: String?,
            localeContext: LocaleContext,
            modalCallback: SignInCallbacks?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            article: NewsArticle,
            paywall: NewsPaywall?,
            disableSwipe: Boolean = false,
            modal: Boolean = false
        ): Boolean {
            fun start(articleAccessState: NewsArticleAccessState?): Boolean {
                // Builds the intent with the given access state and starts it with the slide-in
                // animation. Returns false when createIntent gives no intent.
                createIntent(activity, newsAccess, userProfile, articlesDisplayConfiguration, localAdSlotIdentifier, localeContext,
                        modalCallback, navigationSource, article, paywall, articleAccessState, disableSwipe, modal)?.let { intent ->
                    activity.startActivity(intent)
                    activity.overridePendingTransition(
                            R.anim.m_slide_fade_in_up, R.anim.m_fade_out)
                    return true
                }
                return false
            }
            // The paywall tells the article's access state once it has the full article: the
            // browser then opens (or not) as that state asks.
            if (paywall != null) {
                paywall.accessStateForArticle(article).subscribe(
                    { articleAccessState -> start(articleAccessState) },
                    { error -> fi.selbenix.common.Log.warn("Paywall state of ${article.publisherId} unknown: $error") },
                )
                // With a paywall the launch happens in the subscription callback, so true here
                // only reports that the lookup started. On an error, the error is logged and
                // nothing opens.
                return true
            }
            return start(null)
        }

        /**
         *  @param access provides state of article access.
         *  @param profile used to obtain the app configuration and the sign in state.
         *  @param articlesDisplayConfiguration display configuration of the article browser.
         *  @param localAdSlotIdentifier ad slot identifier for the articles, if any.
         *  @param localeContext provides the texts of the no access alert.
         *  @param modalCallback provides sign in callback used in the no access alert.
         *  @param navigationSource used in statistics.
         *  @param sourceArticle article that will be displayed first.
         *  @param newsPaywall used to obtain access state for article.
         *  @param articleAccessState the article's access state in [newsPaywall], when there is one.
         *  @param disableSwipe if swipe needs to be disabled without checking any paywall conditions.
         */
        @JvmStatic
        private fun createIntent(
            fromActivity: Activity,
            access: NewsAccess,
            profile: UserProfile,
            articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            localAdSlotIdentifier: String?,
            localeContext: LocaleContext,
            modalCallback: SignInCallbacks?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            sourceArticle: NewsArticle,
            newsPaywall: NewsPaywall?,
            articleAccessState: NewsArticleAccessState?,
            disableSwipe: Boolean,
            modal: Boolean
        ): Intent? {
            val networkStateProvider = NetworkStateProvider(fromActivity)
            // Being offline blocks only articles that must load from an external URL; other
            // articles may still open.
            if (!networkStateProvider.isInternetConnectionAvailable && sourceArticle.shouldBeLoadedFromExternalUrl()) {
                Toast.makeText(
                    fromActivity,
                    LocaleContextHolder.INSTANCE.localeContext
                        .getString(R.string.ui_article_not_available_in_offline_mode),
                    Toast.LENGTH_LONG).show()
                return null
            }

            // shouldDisableSwipe joins the caller's flag with the article's own.
            val shouldDisableSwipe = disableSwipe || sourceArticle.swipeDisabled
            // A free article opened without a paywall and without full access is shown without swiping
            var disableSwipeForArticles = true
            val paywall = newsPaywall
            if (paywall != null) {
                // Examples with a paywall: full access with state NoAccess returns null. No full
                // access with CanBeAccessedViaMeteredPaywall goes to the else branch, requests
                // metered access and reports the consumption. NeedsPremiumAccess also goes there
                // but requests nothing. Both paths then use shouldDisableSwipe.
                if ((access.getUserHasAccessToFullArticles() || articleAccessState != NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) && articleAccessState != NewsArticleAccessState.NeedsPremiumAccess) {
                    if (articleAccessState == NewsArticleAccessState.NoAccess) {
                        return null
                    }
                } else {
                    if (articleAccessState == NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
                        paywall.requestMeteredAccessToArticle(sourceArticle)
                    }
                    // This provider is built only to find the article's index for the section
                    // name.
                    val provider = NewsArticlesSwiperContentProviderFactoryHolder.newsFullArticleProviderFactory(
                            fromActivity, shouldDisableSwipe, sourceArticle.uuid())
                    if (articleAccessState == NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
                        val articleIndex = provider.articles.indexOf(sourceArticle)
                        onArticlePaymeterConsumed(
                                sourceArticle,
                                navigationSource,
                                TAP,
                                sectionNameForPageIndex(articleIndex, provider),
                                paywall.numberOfRemainingFreeArticles,
                                paywall.numberOfUsedFreeArticles,
                                paywall.numberOfFreeArticlesForPeriod,
                                paywall.paymeterConsumedByArticle(sourceArticle))
                    }
                }
                disableSwipeForArticles = shouldDisableSwipe
            } else if (sourceArticle.meteredPaywallAccess != NewsArticle.MeteredPaywallAccess.FREE || access.getUserHasAccessToFullArticles()) {
                if (!access.getUserHasAccessToFullArticles()) {
                    val showSignInOption = !profile.isAuthenticated && profile.isUserLoginEnabled
                    val noNewsAccessPaywallConfiguration =
                            profile.appConfig?.paywallConfiguration?.paywallDisplayConfiguration?.noNewsAccessPaywallConfiguration
                    showNoNewsAccessPaywallAlert(
                            fromActivity,
                            localeContext,
                            noNewsAccessPaywallConfiguration,
                            showSignInOption,
                            modalCallback
                    )
                    return null
                }
                disableSwipeForArticles = shouldDisableSwipe
            }
            // The factory is updated before the intent is returned, so onCreate reads a provider
            // built for these swipe settings and this source article.
            NewsArticlesSwiperContentProviderFactoryHolder.updateFactoryForArticles(
                    fromActivity, disableSwipeForArticles, sourceArticle.uuid())
            val articlesActivityIntent = Intent(fromActivity, NewsArticleActivity::class.java)
            articlesActivityIntent.putExtra(SOURCE_ARTICLE_ID, sourceArticle.uuid().toString())
            articlesActivityIntent.putExtra(KEY_NEWS_DISPLAY_CONFIGURATION, articlesDisplayConfiguration)
            articlesActivityIntent.putExtra(NAVIGATION_SOURCE, navigationSource)
            articlesActivityIntent.putExtra(KEY_LOCAL_AD_SLOT_IDENTIFIER, localAdSlotIdentifier)
            articlesActivityIntent.putExtra(MODAL, modal)
            profile.appConfig?.newsConfig?.articlesLinkIdExtractorJs?.let { articleLinkIdExtractorJs ->
                articlesActivityIntent.putExtra(ARTICLES_LINK_ID_EXTRACTOR_JS, articleLinkIdExtractorJs)
            }
            return articlesActivityIntent
        }

        /**
         * Gives an empty string when no section matches.
         */
        private fun sectionNameForPageIndex(index: Int, provider: NewsFullArticlesProvider) =
                titleFromSection(index, provider) ?: ""

        /**
         * Sections are searched from the end, and the first whose page number is at most index + 1
         * wins. A null page number maps to Int.MAX_VALUE, so that section matches only at the
         * largest index. Example: page numbers 1, 5 and 9 are reversed to 9, 5, 1; index 6 is page
         * 7, which matches the section at 5.
         */
        private fun titleFromSection(index: Int, newFullArticlesProvider: NewsFullArticlesProvider):
            String? {
            val sections = newFullArticlesProvider.sections
            return (if (sections.size <= 1) sections.toMutableList() else sections.reversed())
            .firstOrNull { section ->
                (section.pageNumber ?: Int.MAX_VALUE) <= index + 1
            }?.title
        }
    }
}
