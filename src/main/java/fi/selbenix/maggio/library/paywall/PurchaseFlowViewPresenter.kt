/*
 * Shows the purchase-flow HTML pages (paywall, sign-in, register) in a WebView that it adds to a
 * container view, and connects them to native sign-in, purchase and navigation. presentView
 * subscribes to entitlement updates and credential changes, builds an MraidWebViewWrapper through
 * webView() and loads the first page through loadHtmlFile. When a page finishes loading in the
 * UNKNOWN state, updateHtmlContext pushes tokens, product states, the free-article count and
 * access information into it. The page reports back in two ways: through the JavaScript interface
 * (onSignIn, onStartPurchase, onRestorePurchases) and through intercepted URLs; each path sets
 * `state` and pushes the context again. dispose tears down the wrapper and the subscriptions, and
 * completes the pending request.
 */
package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.generateMraidInjectionContext
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import fi.selbenix.maggio.library.util.toFileUrl
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.UUID
import java.util.concurrent.Executor

/**
 * When httpServerPort is null, pages load from a file URL; otherwise they load as data under a
 * local HTTP base URL. accessInformation is awaited again on every context push, and scope runs
 * those pushes and the credentials collector.
 */
class PurchaseFlowViewPresenter @JvmOverloads constructor(
    private val httpServerPort: Int? = null,
    private val htmlProvider: AssetPackHtmlProvider,
    private val initialHtmlFile: AssetPackHtmlFile,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformation: Single<String>,
    private val scope: CoroutineScope,
    val initialContext: String = "",
    private val configuration: Configuration = Configuration(),
    internal val mediaUploadHelper: WebViewMediaUploadHelper? = null,
) : PaywallJavascriptInterface.Listener, PaywallIapContext.PurchaseErrorListener {

    /**
     * The host must set this before presentView: webView() captures the listener at creation time
     * for its URL callbacks, while onClose reads the live value.
     */
    interface Listener {
        fun onCloseButtonClicked()
        fun onResetMeterClicked()
        fun onCloseViewRequest()

        fun onStartPurchase(id: String)
        fun onRestorePurchases()
    }

    /**
     * Only UNKNOWN lets a finished page load push context. State starts as UNKNOWN and returns to
     * it only on an entitlement failure, so after a sign-in, purchase or restore, page loads rely
     * on the other push triggers.
     */
    enum class State {
        UNKNOWN,
        WAITING_FOR_SIGN_IN,
        PURCHASING,
        RESTORING,
    }

    /**
     * uuid keys the context in InjectionContextProvider.contexts and in the
     * injectionContext-<uuid>/ path segment. additionalContext is overwritten with the params of
     * every intercepted URL.
     */
    interface InjectionContext {
        val uuid: UUID
        var additionalContext: Map<String, String>
        val context: Map<String, Any?>
    }

    /**
     * Injection context built from an edition. Its map is rebuilt on each read, so it reflects
     * later changes to additionalContext.
     */
    class InjectionContextEdition(
        val edition: Edition? = null,
        override var additionalContext: Map<String, String> = emptyMap()
    ) : InjectionContext {

        override val uuid: UUID = UUID.randomUUID()

        /**
         * Example: an edition plus additionalContext {"a":"1"} gives {"issue": {IssueName,
         * ProductTag, ProductName, IssueGuid}, "a":"1"}. additionalContext is put last, so a key
         * "issue" in it replaces the nested map.
         */
        override val context: Map<String, Any?>
            get() = buildMap {
                edition?.let {
                    val issue = buildMap {
                        put("IssueName", it.title)
                        put("ProductTag", it.productTag)
                        put("ProductName", it.productName)
                        put("IssueGuid", it.id)
                    }

                    put("issue", issue)
                }
                putAll(additionalContext)
            }
    }

    class InjectionContextDefault(override var additionalContext: Map<String, String> = emptyMap()) : InjectionContext {

        override val uuid: UUID = UUID.randomUUID()
        /**
         * The map is taken once at construction, so later assignments to additionalContext do not
         * change what this returns.
         */
        override val context: Map<String, Any?> = additionalContext
    }

    /**
     * handleActionsAsUniversalLinks takes effect only when a universal link opener is available;
     * isNestedScrollView is passed to the wrapper.
     */
    data class Configuration(
        val handleActionsAsUniversalLinks: Boolean = false,
        val isNestedScrollView: Boolean = false,
        val waitForLoginWhenNeeded: Boolean = false,
        val allowOffers: Boolean = false,
    )

    var listener: Listener? = null

    /**
     * The Android context of the container, used to build the wrapper and to start OAuth2 login
     * and media choosers.
     */
    private val context = containerView.context
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private val logOutInteractor = LogOutInteractor()
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    private var articleContext: ArticleContext? = null
    private var injectionContext: InjectionContext? = null

    internal val webViewHttpEventProcessor = WebViewHttpEventProcessor()

    private var requestCompletable: RequestCompletable? = null
    /**
     * Per-product state overrides set by subscriptionProductsWithModifiedProduct and merged over
     * the provider's products in iapProducts().
     */
    private var iapProducts: List<SimpleIapProduct>? = null

    private val userProfile = Provider.static.userProfile
    private val nativeRequestQueue = Provider.static.nativeRequestQueue
    private val screenTracker = Provider.static.screenTracker
    /**
     * These getters read Provider on each access, so they can be null until the async dependencies
     * are ready, and every use sees the current value.
     */
    private val entitlementsProvider: EntitlementsProvider? get() = Provider.async?.entitlementsProvider
    private val loginStateProvider: LoginStateProvider? get() = Provider.async?.loginStateProvider
    private val navigationCoordinator: NavigationCoordinator? get() = Provider.navigationCoordinator.value
    private val oauth2LoginManager: OAuth2LoginManager? get() = Provider.async?.oauth2LoginManager
    private val purchaseInfoProvider: PurchaseInfoProvider? get() = Provider.async?.purchaseInfoProvider
    internal val universalLinkOpener: IUniversalLinkOpener? get() = Provider.universalLinkOpener.value
    private val userTokenGateway: TokenGateway? get() = Provider.async?.tokenGateway

    private val fsExecutor: Executor = ExecutorPool.fsExecutor
    private val uiExecutor: Executor = ExecutorPool.uiExecutor
    private val disposeBag = CompositeDisposable()

    /**
     * Read by onWebViewLoaded to decide whether a load pushes context.
     */
    private var state = State.UNKNOWN
    private var credentialsJob: Job? = null
    private var contextPushJob: Job? = null

    init {
        // Each product update from the IAP context pushes the page context again, with the merged
        // product list.
        iapContext?.onUpdateIapProductsCallback = { updateHtmlContext() }
    }

    /**
     * Nulls the field after completing it, so a request is completed at most once, whichever of
     * close, sign-in or dispose comes first.
     */
    private fun complete() {
        requestCompletable?.complete()
        requestCompletable = null
    }

    /**
     * For each provider product, a PURCHASED state always wins; otherwise an override with the
     * same id replaces it. Example: the provider has A PURCHASED and B not purchased, and the
     * overrides are A PURCHASING and B PURCHASE_ERROR; the result is A PURCHASED and B
     * PURCHASE_ERROR. The list is empty when there is no purchase info provider.
     */
    private fun iapProducts(): List<SimpleIapProduct> {
        return purchaseInfoProvider?.allProducts?.map {
            if (it.state != SimpleIapProduct.State.PURCHASED) {
                iapProducts?.firstOrNull { iap -> iap.id == it.id } ?: it
            } else {
                it
            }
        }.orEmpty()
    }

    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(
        mraidWebViewWrapper: MraidWebViewWrapper?,
        file: AssetPackHtmlFile,
        publisherId: String?,
        contentHash: String?,
        injectionContext: InjectionContext?
    ) {
        // The page reaches this presenter through the global object RichieAndroidPaywallJSI. It is
        // registered before every load, so each page loaded into the wrapper has it.
        mraidWebViewWrapper?.webView?.addJavascriptInterface(PaywallJavascriptInterface(this),
            "RichieAndroidPaywallJSI")
        if (httpServerPort != null) {
            // The context is registered only when its map is non-empty, keyed by its uuid string;
            // otherwise the path segment is empty.
            val injectionContextPath = (injectionContext?.takeIf { it.context.isNotEmpty() }?.let {
                InjectionContextProvider.contexts[it.uuid.toString()] = it
                "injectionContext-${it.uuid}/"
            })?: ""

            // A publisher id selects the article-asset base URL; without one, the app-asset base
            // URL uses the file's parent folder, or an empty string when there is none.
            val baseUrl = if (publisherId != null) {
                NewsArticleHttpUrlFactory.articleAssets(httpServerPort, publisherId, contentHash, injectionContextPath)
            } else {
                NewsArticleHttpUrlFactory.appAsset(httpServerPort, htmlProvider.relativeAssetParent(file) ?: "", injectionContextPath)
            }

            // The file is read on the file-system executor and loaded on the UI executor, because
            // WebView calls must run on the UI thread. A missing or unreadable file disposes the
            // presenter and removes the view.
            fsExecutor.execute {
                val payload = htmlProvider.file(file)?.let { Helpers.loadStringFromDisk(it) }
                uiExecutor.execute {
                    if (payload != null) {
                        mraidWebViewWrapper?.webView?.loadDataWithBaseURL(
                            baseUrl,
                            payload,
                            "text/html; charset=UTF-8",
                            "UTF-8",
                            ""
                        )
                    } else {
                        dispose(true)
                    }
                }
            }
        } else {
            // Without a server, the file is loaded directly by its file URL, on the calling
            // thread.
            val htmlFile = htmlProvider.file(file)
            if (htmlFile == null) {
                dispose(true)
                return
            }
            mraidWebViewWrapper?.webView?.loadUrl(htmlFile.toFileUrl())
        }
    }

    /**
     * Loads into the wrapper currently shown, so the page replaces the previous one in the same
     * WebView.
     */
    internal fun loadRegisterScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) {
        loadHtmlFile(
            mraidWebViewWrapper,
            AssetPackHtmlFile.Register,
            publisherId,
            contentHash,
            injectionContext
        )
    }

    internal fun loadSignInScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) {
        loadHtmlFile(
            mraidWebViewWrapper,
            AssetPackHtmlFile.SignInScreen,
            publisherId,
            contentHash,
            injectionContext
        )
    }

    internal fun loadSubscribeScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) {
        loadHtmlFile(
            mraidWebViewWrapper,
            AssetPackHtmlFile.PaywallScreen,
            publisherId,
            contentHash,
            injectionContext
        )
    }

    /**
     * Refreshes the overrides from the merged list and replaces one product's state. Example: for
     * products [A, B], id B and state PURCHASING, the result is [A, B PURCHASING]. An id that is
     * not in the list leaves the list unchanged and adds no product.
     */
    private fun subscriptionProductsWithModifiedProduct(
        productIdentifier: String,
        purchaseState: SimpleIapProduct.State
    ): List<SimpleIapProduct> {
        iapProducts = iapProducts()
        return iapProducts!!.map {
            if (it.id == productIdentifier) {
                SimpleIapProduct(productIdentifier, purchaseState)
            } else {
                it
            }
        }
    }

    private fun updateHtmlContext(
        subscriptionProducts: List<SimpleIapProduct> = iapProducts(),
        isRestoring: Boolean = false
    ) {
        // Does nothing before presentView or after dispose. The wrapper is captured so the
        // coroutine keeps using it if the field is cleared meanwhile. Each push waits for its own
        // access information, so a new push cancels the one before: the latest push wins.
        val mraidWebViewWrapper = mraidWebViewWrapper ?: return
        contextPushJob?.cancel()
        contextPushJob = launchWithOuterScope(scope) {
            // A fresh ID token is fetched for each push; it is null when there is no OAuth2 login
            // manager.
            val token = oauth2LoginManager?.idToken()
            // Builds the injection script from the article ids, the injection uuid and the token.
            // When no script comes back, the evaluation is skipped and the context update still
            // runs.
            val userToken = generateMraidInjectionContext(articleContext?.publisherId, articleContext?.contentHash,
                injectionContext?.uuid?.toString(), token).valueOrNull()
            // An empty string stands in when the access information yields no value.
            val info = accessInformation.valueOrNull() ?: ""
            userToken?.let { mraidWebViewWrapper.evaluateJavascript(it) }

            // The free-article count is 0 when there is no paywall.
            PaywallHtmlContext.updateContext(
                mraidWebViewWrapper,
                paywall?.numberOfRemainingFreeArticles ?: 0,
                subscriptionProducts,
                info,
                loginStateProvider,
                isRestoring,
                iapContext
            )
        }
    }

    /**
     * Builds the wrapper and its listener, then starts loading the file. The listener, navigation
     * coordinator and OAuth2 manager are captured here, so later changes to them are not seen by
     * the URL callbacks.
     */
    private fun webView(
        file: AssetPackHtmlFile,
        articleContext: ArticleContext?,
        injectionContext: InjectionContext?
    ): MraidWebViewWrapper {
        val wrapper = MraidWebViewWrapper(
            context,
            globalKeyValueStore,
            nativeRequestQueue,
            configuration.isNestedScrollView
        ).also {
            it.webView.apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // DOM storage lets the page scripts use localStorage and sessionStorage.
                settings.domStorageEnabled = true
                id = R.id.m_purchase_flow_web_view
            }
        }

        val listener = listener
        val navigationCoordinator = navigationCoordinator
        val oauth2LoginManager = oauth2LoginManager
        wrapper.setListener(object : MraidWebViewWrapper.Listener {

            override fun contentInterceptedByClient(url: String): Boolean {

                // The parsed URL's params overwrite the injection context's additionalContext
                // before any branch runs, whatever the callback type.
                val handled = when (val callback = PurchaseFlowWebViewCallbacks.onCallback(url).apply {
                    injectionContext?.additionalContext = this.params
                }) {
                    is PurchaseFlowWebViewCallbacks.Callback.ReturnToFrontPage -> {
                        // Returning to the front page also completes the pending request;
                        // CloseView and ResetMeter do not.
                        listener?.onCloseButtonClicked()
                        complete()
                        true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.CloseView -> {
                        listener?.onCloseViewRequest()
                        true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.ResetMeter -> {
                        listener?.onResetMeterClicked()
                        true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                        // Sign-in tries, in order: an external authentication URL from the app
                        // config, OAuth2 login, universal links, and then the built-in sign-in
                        // page. Both native routes store the article context under
                        // "ArticleContext" so it can be read back after the modal flow.
                        if (hasExternalLogin(this@PurchaseFlowViewPresenter)) {
                            TemporaryObjectHolder.save("ArticleContext", articleContext)
                            navigationCoordinator?.showModalSignInView(emptyMap())
                        } else if (hasOauth2Login(oauth2LoginManager)) {
                            TemporaryObjectHolder.save("ArticleContext", articleContext)
                            oauth2LoginManager?.login(context)
                        } else if (handleActionsAsUniversalLinks(this@PurchaseFlowViewPresenter)) {
                            handleUniversalLink(this@PurchaseFlowViewPresenter,
                                articleContext,
                                url)
                        } else {
                            loadSignInScreen(
                                articleContext?.publisherId,
                                articleContext?.contentHash,
                                injectionContext
                            )
                        }
                        true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                        // Register tries, in order: an external registration URL, universal links,
                        // and then the built-in register page.
                        if (hasExternalRegister(this@PurchaseFlowViewPresenter)) {
                            TemporaryObjectHolder.save("ArticleContext", articleContext)
                            navigationCoordinator?.showModalRegisterUserView(emptyMap())
                        } else if (handleActionsAsUniversalLinks(this@PurchaseFlowViewPresenter)) {
                            handleUniversalLink(this@PurchaseFlowViewPresenter,
                                articleContext,
                                url)
                        } else {
                            loadRegisterScreen(
                                articleContext?.publisherId,
                                articleContext?.contentHash,
                                injectionContext
                            )
                        }
                        true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                        if (handleActionsAsUniversalLinks(this@PurchaseFlowViewPresenter)) {
                            handleUniversalLink(this@PurchaseFlowViewPresenter,
                                articleContext,
                                url)
                        } else {
                            loadSubscribeScreen(
                                articleContext?.publisherId,
                                articleContext?.contentHash,
                                injectionContext
                            )
                        }
                        true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.UniversalLink -> {
                        handleUniversalLink(this@PurchaseFlowViewPresenter,
                            articleContext,
                            callback.url)
                        true
                    }
                    else -> false
                }
                // A recognised callback consumes the navigation. Otherwise localhost URLs are
                // loaded in place, universal links are opened natively, and false is returned so
                // that the wrapper handles anything else.
                if (handled) return true

                if (Uri.parse(url).host == "localhost") {
                    wrapper.webView.loadUrl(url)
                    return true
                }

                return universalLinkOpener?.takeIf { it.isUniversalLink(url) }
                    ?.let {
                        handleUniversalLink(this@PurchaseFlowViewPresenter, articleContext, url)
                        true
                    } ?: false
            }

            override fun onEventReceived(eventName: String?, eventValue: String?) {
                // Page events are forwarded with the article's publisher id and content hash, both
                // null when there is no article.
                webViewHttpEventProcessor.processEvent(eventName,
                    eventValue,
                    articleContext?.publisherId,
                    articleContext?.contentHash)
            }
            override fun onClose() {
                // Unlike the URL callbacks, this reads the presenter's current listener.
                this@PurchaseFlowViewPresenter.listener?.onCloseButtonClicked()
            }
            override fun onOpenSignIn() {
                // Always loads the built-in sign-in page, without the external, OAuth2 or
                // universal-link routes that the SignIn callback tries.
                loadSignInScreen(
                    articleContext?.publisherId,
                    articleContext?.contentHash,
                    injectionContext
                )
            }

            override fun onWebViewLoaded(success: Boolean) {
                // The success flag is not checked; any finished load in UNKNOWN pushes context,
                // and loads in the other states push nothing.
                when (state) {
                    State.UNKNOWN -> {
                        updateHtmlContext()
                    }
                    State.PURCHASING, State.WAITING_FOR_SIGN_IN, State.RESTORING -> Unit
                }
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) = Unit

            override fun onConsoleMessage(message: String?) = Unit

            override fun onProgressChanged(view: WebView, progress: Int) = Unit

            override fun onLinkClicked(url: String?) = Unit

            override fun skipOverrideUrlLoading(webView: View, url: String) = false

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = null

            override fun onPageCommitVisible(view: WebView, url: String) = Unit

            override fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback) = Unit

            override fun onHideCustomView(webView: WebView) = Unit

            override fun onShowFileChooser(
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // Media choosing goes to the upload helper; with no helper, false is returned and
                // no chooser is shown.
                return mediaUploadHelper?.showMediaChooserIfSupported(context, filePathCallback, fileChooserParams) ?: false
            }

            override fun onSetSwipingEnabled(enabled: Boolean) {}

            override fun onSetConsent(consentJson: String) {}
        })
        loadHtmlFile(
            wrapper,
            file,
            articleContext?.publisherId,
            articleContext?.contentHash,
            injectionContext
        )
        return wrapper
    }

    /**
     * Opens the URL through the universal link opener, passing the article id and an empty
     * callback. It does nothing and returns null when there is no opener.
     */
    private fun handleUniversalLink(
        presenter: PurchaseFlowViewPresenter,
        articleContext: ArticleContext?,
        url: String
    ): SelectionItemAction? =
        presenter.universalLinkOpener?.tryToOpenUniversalLink(
            url,
            NavigationSource.UniversalLink,
            articleContext?.id) { }

    /**
     * True only when the configuration asks for it and an opener exists.
     */
    private fun handleActionsAsUniversalLinks(presenter: PurchaseFlowViewPresenter) =
        presenter.configuration.handleActionsAsUniversalLinks
                && presenter.universalLinkOpener != null

    /**
     * External login and register depend only on whether the app config has the matching URL.
     */
    private fun hasExternalLogin(presenter: PurchaseFlowViewPresenter) =
        presenter.userProfile.appConfig?.authenticationUrl != null

    private fun hasExternalRegister(presenter: PurchaseFlowViewPresenter) =
        presenter.userProfile.appConfig?.registrationUrl != null

    private fun hasOauth2Login(oauth2LoginManager: OAuth2LoginManager?) =
        oauth2LoginManager != null

    /**
     * With isClosing, the WebView is removed from the container before the wrapper is disposed;
     * without it, the view stays attached. The pending request is completed, the entitlement
     * subscription is cleared and credential collection stops. Every call reports
     * PurchaseFlowClosed to the screen tracker.
     */
    fun dispose(isClosing: Boolean) {
        if (isClosing) {
            containerView.removeView(mraidWebViewWrapper?.webView)
        }
        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
        complete()
        disposeBag.clear()
        credentialsJob?.cancel()
        credentialsJob = null
        screenTracker.currentScreenChanged("PurchaseFlowClosed")
    }

    /**
     * Called by the page with credentials. Any current session is logged out first, then the token
     * and email are stored and entitlements are refreshed. The refresh result reaches the page
     * through the entitlement subscription made in presentView.
     */
    override fun onSignIn(email: String, userToken: String) {
        logOutInteractor.logOut(false)
        state = State.WAITING_FOR_SIGN_IN
        userTokenGateway?.token = userToken
        userProfile.userName = email
        entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
        LibraryAnalytics.setSignedIn(true)
        LibraryAnalytics.write(Event.create("Sign in successful"))
        complete()
    }

    override fun onPurchaseError(productIdentifier: String) {
        // Marks the product as failed in the page; the state stays PURCHASING, so later page loads
        // still skip their push.
        updateHtmlContext(subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASE_ERROR))
    }

    override fun onStartPurchase(productIdentifier: String) {
        // The state is set before the listener starts the purchase, so a page load meanwhile skips
        // its context push. The page shows the product as PURCHASING before the purchase starts, so
        // a purchase that fails at once leaves the page showing the error.
        state = State.PURCHASING
        updateHtmlContext(subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASING))
        listener?.onStartPurchase(productIdentifier)
    }

    override fun onRestorePurchases() {
        // The restoring state is pushed before the listener starts the restore. The push of its
        // outcome comes later and replaces it.
        state = State.RESTORING
        // With no product list passed, the push uses the merged list from iapProducts().
        updateHtmlContext(isRestoring = true)
        listener?.onRestorePurchases()
    }

    fun presentView(
        articleContext: ArticleContext? = null,
        injectionContext: InjectionContext? = null,
        requestCompletable: RequestCompletable? = null,
    ) {
        // If the current WebView is already a child of the container, the call is ignored, so
        // repeated calls neither add a second view nor subscribe twice.
        if ((mraidWebViewWrapper?.webView?.let { containerView.indexOfChild(it) } ?: -1) != -1) {
            return
        }

        // Both Success branches push unchanged context and leave the state as it is; Failure
        // resets the state to UNKNOWN so that the next page load pushes again.
        entitlementsProvider?.entitlementsUpdate?.subscribeBy {
            when (it) {
                is EntitlementsUpdate.Success -> {
                    when (state) {
                        State.RESTORING -> {
                            updateHtmlContext()
                        }
                        else -> updateHtmlContext()
                    }
                }
                is EntitlementsUpdate.Failure -> {
                    state = State.UNKNOWN
                    updateHtmlContext()
                }
            }
        }?.disposeIn(disposeBag)

        // Credential changes re-push context until dispose.
        credentialsJob?.cancel()
        credentialsJob = oauth2LoginManager?.credentialsDidChangeFlow?.onEach {
            updateHtmlContext()
        }?.launchIn(scope)

        // Pushes that run before the wrapper is assigned return early, because updateHtmlContext
        // needs the wrapper; the fields read by those pushes are set here first.
        this.articleContext = articleContext
        this.injectionContext = injectionContext
        this.requestCompletable = requestCompletable
        screenTracker.currentScreenChanged("PurchaseFlowDisplayed")

        // Loading starts inside webView(), before the view is attached to the container.
        mraidWebViewWrapper = webView(initialHtmlFile, articleContext, injectionContext)

        mraidWebViewWrapper?.webView?.apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            // A transparent background lets the container show through where the page draws
            // nothing.
            setBackgroundColor(Color.TRANSPARENT)
        }
        containerView.addView(mraidWebViewWrapper?.webView)
    }

    fun updateContext() {
        // Lets the host push the current context on demand; it does nothing before presentView or
        // after dispose.
        updateHtmlContext()
    }
}

/**
 * The access state for purchase-flow pages shown without an article: the news paywall's state for
 * no article, once the app's dependencies are ready ("unknown" when there is no news paywall).
 */
fun legacyAccessInformation(): Single<String> =
    Provider.asyncOptionalSingle { it.paywall }.flatMap { paywall ->
        paywall.value?.accessHtmlContextStateForArticle(null) ?: Single.just("unknown")
    }
