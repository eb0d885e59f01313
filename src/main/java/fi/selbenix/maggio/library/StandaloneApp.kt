/*
 * Builds the app's runtime services from an AppConfig and drives the app's launch, foreground and
 * background transitions. init() resolves the app set identifier and calls configureDependencies,
 * which creates entitlements, login, analytics, news, paywall, books and editions objects in
 * dependency order and bundles them into an AsyncProvider published through Provider.async. init()
 * then retries the remaining launch prerequisites until they succeed, and only after that reports
 * readiness, starts the analytics session and refreshes content. Rx subscriptions share one
 * disposeBag and coroutine work runs in the injected scope, so invalidate() tears both down
 * together with the cached fields.
 */
package fi.selbenix.maggio.library

import fi.selbenix.editions.internal.ads.AdManagerHolder
import android.app.Application
import android.content.SharedPreferences
import android.text.format.DateFormat

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryControllerDelegate
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.Optional
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksResourceProvider
import fi.selbenix.maggio.library.books.BooksTokenProvider
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.editions.EditionsDownloadFailurePaywallPresenter
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.LoginStateListener
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.login.oauth2.OAuth2TokenProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.PaywallConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerProvider
import fi.selbenix.maggio.library.n3k.LayoutSpecProvider
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.cache.vacuumNewsCache
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject

import java.io.File
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import org.chromium.net.CronetEngine

/**
 * Holds the services for one configured app session; after invalidate() cancels the scope and
 * disposes the subscriptions, the instance is not set up to be initialised again.
 */
class StandaloneApp(
    private val application: Application,
    private val applicationLifecycle: ApplicationLifecycle,
    private val appConfig: AppConfig,
    private val scope: CoroutineScope,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
    private val sharedPreferences: SharedPreferences,
    private val appdataNetworking: AppdataNetworking,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val toastPoster: ForegroundToastPoster,
    private val appInstallIdentifier: AppInstallIdentifier,
    private val localeContext: LocaleContext,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    private val screenTracker: ScreenTracker,
    private val cronetEngine: CronetEngine,
    internal val launchLogListener: AppLaunchLogForwarder,
    private val appState: StandaloneState,
    private val assetPackProvider: AssetPackProvider,
) {
    /**
     * Supplies the Firebase identifier that init() must obtain before launch can complete.
     */
    private val firebaseTokenUpdateListener: FirebaseTokenUpdateListener =
        FirebaseTokenUpdateListener(sharedPreferences, launchLogListener)
    /**
     * Used by onAppToForeground to skip network refreshes when no connection is reported.
     */
    private val networkStateProvider = NetworkStateProvider(application)
    /**
     * False until the first onAppToForeground call, which only flips it so that the foreground
     * logic is not repeated for the launch that init() already handles.
     */
    private var appLaunched = false
    /**
     * Completes once, with the first settled entitlements refresh or immediately when there is no
     * entitlements URL; init() blocks on it before declaring the app ready.
     */
    private val waitForAppLaunchEntitlementsRefresh = SingleSubject.create<Unit>()

    /**
     * Stored so onAppLaunched can reach the tracker; stays null when the config has no review
     * prompt settings.
     */
    private var reviewPromptManager: ReviewPromptManager? = null
    /**
     * Kept so invalidate() can shut the queue down; assigned from inside
     * configureNewsFeedProviderFactory.
     */
    private var newsFeedQueue: URLDownloadQueue? = null
    /**
     * Replaced only when the sorted list of feed URLs changes, so repeated configuration does not
     * restart an identical precacher.
     */
    private var newsOfflinePrecacher: NewsOfflinePrecacher? = null
    private val newsFeedsUpdatedNotifier = NewsFeedsUpdatedNotifier()
    private val newsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)
    /**
     * Set once configureDependencies returns; updateSavedArticles does nothing while it is null.
     */
    private var asyncProvider: AsyncProvider? = null
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null

    /**
     * Shared by every subscription made here and by several created services; disposing it in
     * invalidate() ends them all at once.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Is idempotent: the isCompleted check makes the launch step log and the subject completion
     * happen only on the first call, even though entitlement updates keep arriving afterwards.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (!waitForAppLaunchEntitlementsRefresh.isCompleted) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
            waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
        }
    }

    /**
     * Yields null when there is no entitlements provider, which leaves the debug info provider
     * without access level data.
     */
    private fun configureAccessLevelAnalytics(
        entitlementsProvider: EntitlementsProvider?,
        newsPaywall: NewsPaywall?,
    ): AccessLevelAnalytics? {
        return entitlementsProvider?.let { AccessLevelAnalytics(it, newsPaywall, disposeBag) }
    }

    /**
     * Reuses an ad manager already registered in Provider, so reconfiguration does not create a
     * second one.
     */
    private fun configureAdManager(appConfig: AppConfig): AdManager? {
        if (Provider.adManager.isSet) return Provider.adManager.get()

        // Both a missing app id flag and a null id end the method here with no ad manager, which
        // also leaves books unconfigured later.
        val appId =
            if (appConfig.hasRichieAppId()) appConfig.richieAppId ?: return null else return null
        // The created manager is switched to slot ads and registered in both Provider and
        // AdManagerHolder before being returned, because later steps look it up through Provider.
        val adManager = AdManager.create(application, appId, userProfile.storageLocation, appdataNetworking)
        adManager.setUsesSlotAds()
        Provider.adManager.set(adManager)
        AdManagerHolder.configure(adManager)
        return adManager
    }

    /**
     * Creates the event loggers, registers the screen id coordinator, seeds the signed-in state
     * and CCPA opt-out attribute, and returns the four analytics objects other services need.
     */
    private fun configureAnalytics(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?,
    ): Tuple4<AnalyticsContextProvider, AnalyticsContextUpdater, ActivityLoggersCreator,
        PreviousScreenAnalyticsDataTracker>
    {
        // The consent interface is passed as a lambda so loggers read it when they log rather than
        // capturing it now; a missing user agent is reported as "unknown".
        val (eventLoggers, analyticsContextProvider, analyticsContextUpdater) =
            LibraryEventLoggersCreator.createLoggers(
                application,
                appSetInfo,
                userProfile.httpAnalyticsConfiguration,
                URLDownloadQueue("Event logger queue", application),
                UserAgent.getUserAgent(application) ?: "unknown",
                { privacyPolicyConsentInterface },
                appInstallIdentifier,
                sharedStateStorage,
            )
        // Lets URL analytics decoration read the same context that the event loggers use.
        UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextProvider)

        val activityLoggersCreator = LibraryEventLoggersCreator.createActivityLoggersCreator(
            application,
            userProfile.httpAnalyticsConfiguration,
        ) { privacyPolicyConsentInterface }
        // Listens to screen changes so analytics events can carry the current screen id.
        val screenIdCoordinator = ScreenIdCoordinator()
        screenTracker.addListener(screenIdCoordinator)

        LibraryAnalytics.configure(eventLoggers, AnalyticsSessionIdCoordinator(), screenIdCoordinator)

        // Seeds the initial state; later changes arrive through the login state listener added in
        // configureLoginStateProvider.
        LibraryAnalytics.setSignedIn(loginStateProvider.isUserLoggedIn())

        // With a consent interface, the opt-out flag tracks its accepted keys: an empty set
        // reports true, a set such as {"analytics"} reports false.
        if (privacyPolicyConsentInterface != null) {
            // Kept in a field so invalidate() can drop the reference.
            val listener = object : PrivacyPolicyConsentListener {
                override fun onPrivacyPolicyConsentChanged(acceptedKeys: Set<String>) {
                    LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to acceptedKeys.isEmpty()))
                }
            }
            privacyPolicyConsentListener = listener
            privacyPolicyConsentInterface.addListener(listener)

            // CCPA opt-out is reported when no consent keys have been accepted.
            LibraryAnalytics.addExternalAttributes(
                mapOf("CCPAOptOut" to privacyPolicyConsentInterface.acceptedKeys.isEmpty())
            )
        } else {
            // Without any consent interface the attribute is still set, always as false, so events
            // carry it in every configuration.
            LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to false))
        }

        // Created here so it shares the LibraryAnalytics instance configured above.
        val previousScreenAnalyticsDataTracker = PreviousScreenAnalyticsDataTracker(LibraryAnalytics)
        return Tuple4(
            analyticsContextProvider,
            analyticsContextUpdater,
            activityLoggersCreator,
            previousScreenAnalyticsDataTracker,
        )
    }

    /**
     * Combines user agent, app set identifier, access level analytics and current login state for
     * debug display; the user token is filled in later by setUserTokenInAnalytics.
     */
    private fun configureAppInfoProvider(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        accessLevelAnalytics: AccessLevelAnalytics?,
    ): AppDebugInfoProvider {
        val appDebugInfoProvider = AppDebugInfoProvider(
            { application },
            UserAgent.getUserAgent(application) ?: "unknown",
            appSetInfo.identifier,
        )
        // Null when there is no entitlements provider.
        appDebugInfoProvider.accessLevelAnalytics = accessLevelAnalytics
        appDebugInfoProvider.isSignedIn = loginStateProvider.isUserLoggedIn()
        return appDebugInfoProvider
    }

    /**
     * Either updates an existing book library controller, clears it, or creates and starts a new
     * one, depending on existing state and config.
     */
    private fun configureBooks(
        appConfig: AppConfig,
        adManager: AdManager?,
        entitlementsProvider: EntitlementsProvider?,
    ) {
        // When books are available and a controller already exists, only its token provider is
        // swapped so it follows the new entitlements provider; nothing else is rebuilt.
        if (Dependencies.hasBooks) {
            Provider.bookLibraryController.get()?.let {
                it.updateTokenProvider(BooksTokenProvider(entitlementsProvider))
                return
            }
        }

        // Books need both a books config and an ad manager; otherwise the Provider slot is
        // explicitly cleared so stale controllers are not reused.
        if (!appConfig.hasBooksConfig || adManager == null) {
            Provider.bookLibraryController.set(null)
            return
        }


        // The same resource provider instance fills two constructor slots.
        val booksResourceProvider = if (appConfig.booksConfig != null)
            BooksResourceProvider(application, userProfile) else null

        // Most optional collaborators are passed as null and the delegate relies entirely on the
        // interface's default methods.
        val controller = BookLibraryController(
            application,
            emptyList(),
            adManager,
            BooksTokenProvider(entitlementsProvider),
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            booksResourceProvider,
            booksResourceProvider,
            appdataNetworking,
            object : BookLibraryControllerDelegate {},
        )

        Provider.bookLibraryController.set(controller)
        // Started only after being registered, so code reading Provider.bookLibraryController
        // during start finds it.
        controller.start()
    }

    /**
     * Order matters: entitlements come before login and saved articles, analytics before the news
     * factory, news networking before the paywall, and the ad manager before books and editions,
     * because each later step takes an earlier result as input.
     */
    private suspend fun configureDependencies(appConfig: AppConfig, id: AppSetInfo): AsyncProvider {
        AppUtils.saveForceForegroundRestartIdentifier(
            application,
            appConfig.forceForegroundRestartIdentifier,
        )

        // Must run before configureBooks and prepareEditions, which read the ad manager from
        // Provider.
        val adManager = configureAdManager(appConfig)
        // May complete the launch entitlements wait immediately when no entitlements URL is
        // configured.
        val (entitlementsProvider, tokenGateway, purchaseInfoProvider) =
            configureEntitlementsProvider(appConfig)
        val privacyPolicyConsentInterface = configurePrivacyPolicyConsent(appConfig)
        // Null when the config has no OAuth2 settings; the login state provider then falls back to
        // the entitlements JWT.
        val oauth2Manager = setupOauth2Login(appConfig, privacyPolicyConsentInterface)
        val loginStateProvider = configureLoginStateProvider(oauth2Manager, entitlementsProvider)
        val savedArticlesService = configureSavedArticlesService(appConfig, entitlementsProvider)

        val (analyticsProvider,
            analyticsContextUpdater,
            activityLoggersCreator,
            previousScreenAnalyticsDataTracker) = configureAnalytics(
            id,
            loginStateProvider,
            privacyPolicyConsentInterface,
        )

        // Also creates newsFeedQueue and stores it in the field.
        val (newsFeedProviderFactory, feedStylingControllerProvider) = configureNewsFeedProviderFactory(
            appConfig,
            savedArticlesService,
            entitlementsProvider,
            oauth2Manager,
            analyticsProvider,
        )
        val (newsCache, newsNetworking) = configureNewsNetworking(
            appConfig,
            analyticsProvider,
            savedArticlesService = savedArticlesService,
            newsFeedProviderFactory = newsFeedProviderFactory,
        )
        // The paywall reads articles through newsNetworking, so news networking must be configured
        // first.
        val (newsPaywall, purchaseManagerFactory) = configurePaywall(
            appConfig,
            entitlementsProvider,
            newsNetworking,
        )
        val bookmarksProvider = setupBookmarks()
        val bannerAdProviderRegistry = configureBannerAdProviders(appConfig, privacyPolicyConsentInterface)
        // Access level analytics is built inline because it needs both the entitlements provider
        // and the paywall.
        val appDebugInfoProvider =
            configureAppInfoProvider(id, loginStateProvider, configureAccessLevelAnalytics(entitlementsProvider, newsPaywall))

        // Null when there is no token gateway, that is when no entitlements URL is configured.
        val articleAnalyticsDataAggregator = configureMraidContextInjection(tokenGateway, privacyPolicyConsentInterface, entitlementsProvider)

        val reviewPromptManager = configureReviewPromptManager(appConfig, appDebugInfoProvider)
        val layoutSpecProvider = LayoutSpecProvider(appConfig, assetPackProvider)
        layoutSpecProvider.init()

        configureNotificationChannels()
        configureSavedArticlesRelatedFeedsUpdater(savedArticlesService)
        configureWebViewCustomWebUserAgent(appDebugInfoProvider)
        configureGlobalUISettings(appConfig)
        configureBooks(appConfig, adManager, entitlementsProvider)

        // Returns a Single that either succeeds at once or wraps the editions prepare coroutine.
        val editionsSetup = prepareEditions(appConfig, oauth2Manager, entitlementsProvider)
        // Waits for the editions result here, so a failing prepare surfaces as an exception from
        // configureDependencies and therefore from init().
        editionsSetup.valueOrThrow()
        // Registers the distribution entitlements provider if one exists; listOfNotNull yields an
        // empty list otherwise.
        MultiEntitlementsProviderHolder.configure(listOfNotNull(DistEntitlementsProviderHolder.distEntitlementsProvider))

        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)

        // Bundles every configured service for the rest of the app; optional ones may be null
        // according to the config.
        return AsyncProvider(
            activityLoggersCreator,
            bannerAdProviderRegistry,
            analyticsProvider,
            analyticsContextUpdater,
            appDebugInfoProvider,
            bookmarksProvider,
            layoutSpecProvider,
            entitlementsProvider,
            feedStylingControllerProvider,
            loginStateProvider,
            articleAnalyticsDataAggregator,
            newsFeedProviderFactory,
            newsFeedsUpdatedNotifier,
            newsNetworking,
            oauth2Manager,
            newsPaywall,
            previousScreenAnalyticsDataTracker,
            privacyPolicyConsentInterface,
            purchaseInfoProvider,
            purchaseManagerFactory,
            reviewPromptManager,
            savedArticlesService,
            newsCache,
            sharedStateStorage,
            appConfig,
            tokenGateway,
        )
    }

    /** Provide EntitlementsProvider and TokenGateway if config allows. */
    private fun configureEntitlementsProvider(
        appConfig: AppConfig,
    ): Triple<EntitlementsProvider?, TokenGateway?, PurchaseInfoProvider?> {
        // All three members are null together whenever no entitlements URL is configured.
        fun emptyProviders() = Triple(null, null, null)

        // Without an entitlements URL there is nothing to refresh, so the launch wait is released
        // right away.
        val entitlementsUrl = appConfig.entitlementsUrl ?: run {
            appLaunchEntitlementsRefreshCompleted()
            return emptyProviders()
        }

        // Configures the shared purchased products gateway with the current user profile before it
        // is used by both the entitlements and purchase info providers.
        val productsGateway = UserProfilePurchasedProductsGateway.apply { configure(userProfile) }
        // Refresh is allowed unless both the background refresh is disabled and the app is in the
        // background; for example, flag true and background true gives false, flag true and
        // foreground gives true.
        val shouldEnsureCurrentPurchases = {
            !appConfig.disableEntitlementsRefreshInBackground || !applicationLifecycle.appInBackground
        }
        val gson = GsonProvider.defaultGson

        val tokenProvider = DistFreeTokenGateway(userProfile)
        val entitlementsProvider = EntitlementsProvider(
            entitlementsEndpoint = EntitlementsEndpoint.create(entitlementsUrl, appConfig.entitlementsMethod),
            urlAsyncFactory = urlAsyncFactory,
            tokenGateway = tokenProvider,
            purchasedProductsGateway = productsGateway,
            gson = gson,
            analyticsDataStore = EntitlementsAnalyticsDataStore(context = application, gson = gson),
            shouldRefreshEntitlements = shouldEnsureCurrentPurchases,
            scope = scope,
        )

        // Any entitlements update releases the launch wait; later updates hit the isCompleted
        // guard and do nothing.
        entitlementsProvider.entitlementsUpdate
            .subscribeBy { appLaunchEntitlementsRefreshCompleted() }
            .disposeIn(disposeBag)

        entitlementsProvider.analyticsDataObservable
            .subscribeBy {
                LibraryAnalytics.addExternalAttributes(it)
            }
            .disposeIn(disposeBag)

        // A 401 response from the entitlements endpoint logs the user out.
        entitlementsProvider.unauthorizedResponseObservable
            .subscribeBy(
                onNext = {
                    LogOutInteractor().logOut(true)
                    Log.debug { "Force logout because entitlements update got HTTP 401" }
                }
            )
            .disposeIn(disposeBag)

        // Purchase info exists only when the paywall configuration lists IAP products.
        val iapInfo = appConfig.paywallConfiguration?.iapProducts?.let {
            PurchaseInfoProviderImpl(productsGateway, it)
        }

        // When this call returns false no update is expected to arrive for the launch refresh, so
        // the wait is released here instead of by the subscription above.
        if (!entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
            appLaunchEntitlementsRefreshCompleted()
        }

        return Triple(entitlementsProvider, tokenProvider, iapInfo)
    }

    /**
     * Does nothing when no library tint color is configured; otherwise it resolves the color for
     * the current theme.
     */
    private fun configureGlobalUISettings(appConfig: AppConfig) {
        val tintColor = appConfig.colorsConfiguration?.libraryTintColor ?: return
        CommonIntentLauncher.configureCommonIntentLauncher(
            tintColor.colorForCurrentTheme(application)
        )
    }

    /**
     * Chooses the login source: OAuth2 credentials when an OAuth2 manager exists, otherwise the
     * entitlements JWT, and in both cases mirrors login changes into analytics.
     */
    private fun configureLoginStateProvider(
        oauth2Manager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): LoginStateProvider {
        return when {
            oauth2Manager != null -> {
                // A MutableSharedFlow with default settings keeps no replay, so changes emitted
                // while no collector is active are not redelivered later.
                val loginChangesFlow = MutableSharedFlow<Optional<String>>()
                // On each credential change the entitlements are refreshed first, then the current
                // access token is published to login state listeners.
                oauth2Manager.credentialsDidChangeFlow
                    .onEach { entitlementsProvider?.refreshEntitlementsIgnoringExpiry() }
                    .onEach { loginChangesFlow.emit(Optional(oauth2Manager.currentAccessToken)) }
                    .launchIn(scope)
                LoginStateProvider(
                    currentStateFn = oauth2Manager.currentAccessToken,
                    stateChangeFlow = loginChangesFlow.asSharedFlow(),
                    refreshStateFn = { oauth2Manager.refreshAccessToken() },
                    currentUsernameFn = oauth2Manager::getUserName,
                    scope = scope,
                )
            }

            else -> {
                // Without OAuth2 the login state follows JWT changes from the entitlements
                // provider; with no entitlements provider nothing is subscribed and the flow never
                // emits.
                val loginChangesFlow = MutableSharedFlow<Optional<String>>()
                // Emission is launched in the scope because emit is a suspending call and the Rx
                // callback is not.
                entitlementsProvider?.jwtObservable?.subscribeBy {
                    scope.launch {
                        loginChangesFlow.emit(it)
                    }
                }?.disposeIn(disposeBag)

                LoginStateProvider(
                    currentStateFn = entitlementsProvider?.jwt,
                    stateChangeFlow = loginChangesFlow.asSharedFlow(),
                    refreshStateFn = { entitlementsProvider?.refreshJwt() },
                    currentUsernameFn = userProfile::getUserName,
                    scope = scope,
                )
            }
        }.also {
            // Keeps the analytics signed-in flag in sync after the initial value set in
            // configureAnalytics.
            it.addLoginStateListener(object : LoginStateListener {
                override fun onLoginStateChanged(isLoggedIn: Boolean) {
                    LibraryAnalytics.setSignedIn(isLoggedIn)
                }
            })
        }
    }

    /**
     * Creates the article analytics aggregator only when a token gateway exists.
     */
    private fun configureMraidContextInjection(
        tokenGateway: TokenGateway?,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
        entitlementsProvider: EntitlementsProvider?,
    ): NewsArticleAnalyticsDataAggregator? {
        return tokenGateway?.let {
            NewsArticleAnalyticsDataAggregator(
                tokenGateway = it,
                privacyPolicy = privacyPolicyConsent,
                entitlementsProvider = entitlementsProvider,
            )
        }
    }

    /**
     * Builds the news feed provider factory, its download queue and the feed styling controller
     * provider that drives rendering.
     */
    private fun configureNewsFeedProviderFactory(
        appConfig: AppConfig,
        savedArticlesService: SavedArticlesService?,
        entitlementsProvider: EntitlementsProvider?,
        oauth2LoginManager: OAuth2LoginManager?,
        analyticsProvider: AnalyticsContextProvider,
    ): Pair<NewsFeedProviderFactory, FeedStylingControllerProvider> {
        // Feed downloads use an HTTP cache in a dedicated cache subdirectory limited to
        // MAX_CACHE_SIZE bytes.
        val cacheDir = File(application.cacheDir, "news-feeds")
        val cacheConfig = CronetFactory.CacheConfig(cacheDir, MAX_CACHE_SIZE)
        val newsFeedQueue = URLDownloadQueue(
            "news_feeds",
            context = application,
            cacheConfig = cacheConfig,
        ).apply {
            this@StandaloneApp.newsFeedQueue = this
        }
        // The "maggionews" directory under filesDir is deleted each time this runs.
        val maggioNewsDir = File(application.filesDir, "maggionews")
        Helpers.deleteDirectory(maggioNewsDir)

        val tabConfigurations = userProfile.tabConfigurations

        // A blank filter script is treated as absent, so no transformer is created.
        val transformer = appConfig.newsConfig?.feedFilterFunctionJs
            ?.takeIf(String::isNotBlank)
            ?.let { FeedTransformer(it, analyticsProvider, sharedStateStorage) }

        // Resolves a tab identifier to its feed URL; null when no tab matches or the tab has no
        // feed config.
        val urlResolver: (String) -> String? = {
            tabConfigurations?.find { tabConfiguration -> tabConfiguration.identifier == it }?.newsFeedConfig?.url
        }

        val mergeConfigResolver: (String) -> NewsFeedMergeConfiguration? = {
            tabConfigurations?.find { tabConfiguration -> tabConfiguration.identifier == it }?.newsFeedConfig?.mergeConfig
        }

        // Unlike the two resolvers above, this one looks the tab up by feed URL rather than by
        // identifier.
        val newsFeedConfigResolver: (String) -> NewsFeedClientConfiguration? = {
            tabConfigurations?.find { tabConfiguration -> tabConfiguration?.newsFeedConfig?.url == it }?.newsFeedConfig
        }

        // Collects names of tab groups of type EDITABLE_FEED; for groups A (editable) and B
        // (other) it yields ["A"], and null when no tab groups are configured.
        val editableFeedIdentifiers = appConfig.tabGroups?.mapNotNull {
            if (it.type == TabGroupConfig.Type.EDITABLE_FEED) it.name else null
        }

        // Falls back to the app's files directory when no news directory is available for the
        // storage location.
        val newsCacheDir = DataStorage.maggioNewsDir(application, userProfile.storageLocation)?.absolutePath
            ?: application.filesDir.absolutePath

        // The MRAID URL is read lazily from the ad manager at request time, so the factory works
        // even when no ad manager exists.
        val newsFeedProviderFactory = NewsFeedProviderFactory(
            newsFeedQueue = newsFeedQueue,
            urlFactory = { Provider.adManager.get()?.let { AdsPrivateApi.getMraidFile(it) } },
            cacheDir = newsCacheDir,
            feedTransformer = transformer,
            urlResolver = urlResolver,
            mergeConfigResolver = mergeConfigResolver,
            configResolver = newsFeedConfigResolver,
            mergeCallerFactory = MergeCallerFactory(
                assetPackAccess = assetPackProvider.getAssetPackObservable()
                    .take(1)
                    .singleOrError()
                    .map { MergeAssetAccess.newWithAssetPack(it) },
                scheduler = Schedulers.computation(),
                urlSingleFactory = UrlSingleFactory.make(newsFeedQueue),
            ),
            editableFeedIdentifiers = editableFeedIdentifiers,
            impressionBeaconPoster = ImpressionBeaconPoster.makeURLDownloading(newsFeedQueue),
            applicationLifecycle = applicationLifecycle,
            rateLimiter = entitlementsProvider,
            ccpaConsentInterface = oauth2LoginManager,
            disposeBag = disposeBag,
            networkScope = scope,
            sharedStateStorage = sharedStateStorage,
            context = application,
            networkStateProvider = networkStateProvider,
            tabResolver = { url -> tabConfigurations?.find { it.newsFeedConfig?.url == url } },
        )

        // Without a saved articles service an empty SavedArticles instance is used so the driver
        // factory still gets a value.
        val savedArticles = savedArticlesService?.let {
            SavedArticles(
                articlesObservable = savedArticlesService.articles,
                onUpdateSavedState = savedArticlesService::toggleArticle,
            )
        } ?: SavedArticles()

        // Follows the device's 24-hour clock setting at the time of configuration.
        val formatter = DateFormatter(
            use24Hour = DateFormat.is24HourFormat(application.applicationContext),
            context = localeContext,
        )
        val factory = DriverFactory(
            articleDateFormatter = NewsArticleDateFormatter(formatter, localeContext),
            clock = NormalClock(),
            analyticsData = LibraryAnalytics,
            typefaceMetrics = TypefaceMetrics(),
            savedArticles = savedArticles,
            sharedStateStorage = sharedStateStorage,
        )
        // The provider builds a new FeedStylingController from the shared driver factory each time
        // it is asked.
        val feedStylingControllerProvider = FeedStylingControllerProvider().apply {
            this.setFactory {
                FeedStylingController(factory)
            }
        }

        return Pair(newsFeedProviderFactory, feedStylingControllerProvider)
    }

    /**
     * Returns the settings news cache and news networking; both are null without a feed provider
     * factory or a remote articles base URL, and only the cache is null when no cache file is
     * available.
     */
    private fun configureNewsNetworking(
        appConfig: AppConfig,
        analyticsProvider: AnalyticsContextProvider,
        savedArticlesService: SavedArticlesService?,
        newsFeedProviderFactory: NewsFeedProviderFactory?,
    ): Pair<SettingsNewsCache?, NewsNetworking?> {
        fun emptyResult() = Pair(null, null)

        if (newsFeedProviderFactory == null) {
            return emptyResult()
        }

        // The cache is created once and reused through Provider on later configurations.
        val cache = Provider.newsCache.getOrSet { createNewsCache() }


        // No remote articles base URL means no news networking at all.
        val remoteArticlesDownloadBaseUrl: URL =
            appConfig.newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl ?: return emptyResult()
        val feedTransformer = appConfig.newsConfig?.feedFilterFunctionJs?.let {
            FeedTransformer(it, analyticsProvider, sharedStateStorage)
        }

        val maxSizeForCache = maxScreenSizeForNewsCache(application)

        val networking = NewsNetworking(
            connectionProvider = NewsNetworking.CronetConnectionProvider(cronetEngine),
            feedTransformer = feedTransformer,
            remoteFeedDownloadBaseUrl = remoteArticlesDownloadBaseUrl,
            cache = cache,
            scaledImageUrlProvider = { url ->
                ScaledImageUrlProvider.scaledImageUrl(
                    url,
                    maxSizeForCache,
                    scaleFactor = 1,
                    mode = ScaledImageUrlProvider.ScaledImageMode.FIT,
                )
            }
        )

        // Sorted by string form so the comparison with the running precacher's URLs does not
        // depend on tab order.
        val listOfFeeds = {
            val feedUrls = appConfig.tabConfigurations
                ?.mapNotNull {
                    it.newsFeedConfig
                }
                ?.map { URL(it.url) }
                ?.sortedBy { it.toString() }
                ?: emptyList()

            feedUrls
        }
        if (cache != null) {
            // A new precacher is started only when the feed list differs; the old one is stopped
            // first so two precachers never run at the same time.
            if (listOfFeeds() != newsOfflinePrecacher?.newsFeedUrls) {
                newsOfflinePrecacher?.stop()
                newsOfflinePrecacher =
                    NewsOfflinePrecacher(
                        application,
                        cache,
                        feedUrls = listOfFeeds(),
                        networking,
                        NewsFeedsUpdatesObserver(userProfile, sharedPreferences),
                        {
                            savedArticlesService?.articles?.value ?: emptySet()
                        }
                    ).also {
                        it.start()
                    }
            }

            // Resolves a feed URL back to its provider by matching each tab's parsed feed URL,
            // returning null for unknown URLs.
            val cacheLifecycle = ManualNewsOfflinePrecacher(
                context = application,
                cache = cache,
                networking = networking,
                { url: URL ->
                    appConfig.tabConfigurations
                        ?.firstOrNull { it.newsFeedConfig?.url?.let { feedUrl -> URL(feedUrl) } == url }
                        ?.newsFeedConfig
                        ?.let { newsFeedProviderFactory.getNewsFeedProvider(it) }
                },
                listOfFeeds,
            )

            // Only this branch exposes a SettingsNewsCache, since it needs a real cache.
            return Pair(
                SettingsNewsCache(scope, LibraryAnalytics, cache, lifecycle = cacheLifecycle),
                networking
            )
        } else {
            return Pair(null, networking)
        }
    }

    /**
     * Creates the default channel without vibration and removes the downloads channel and the
     * previous default channel.
     */
    private fun configureNotificationChannels() {
        val defaultNotificationsChannelId =
            application.getString(R.string.default_notification_channel_id)
        val downloadsNotificationChannelId =
            application.getString(R.string.downloads_notification_channel_id)
        val oldNotificationsChannelId =
            application.getString(R.string.old_default_notification_channel_id)
        val defaultNotificationChannelName =
            localeContext.getString(R.string.ui_default_notification_channel_name)

        // Create the default notification channel.
        NotificationUtils.configureNotificationChannel(
            context = application,
            channelId = defaultNotificationsChannelId,
            channelName = defaultNotificationChannelName,
            vibrate = false,
        )

        // Delete old channels.
        NotificationUtils.deleteNotificationChannel(
            context = application,
            channelId = downloadsNotificationChannelId
        )
        NotificationUtils.deleteNotificationChannel(
            context = application,
            channelId = oldNotificationsChannelId
        )
    }

    /**
     * A paywall needs both an entitlements provider and a paywall configuration; otherwise both
     * results are null.
     */
    private fun configurePaywall(
        appConfig: AppConfig,
        entitlementsProvider: EntitlementsProvider?,
        newsNetworking: NewsNetworking?,
    ): Pair<NewsPaywall?, PurchaseManagerFactory?> {
        return if (entitlementsProvider != null && appConfig.paywallConfiguration != null) {
            // Rebinds the configuration to a non-null local for the code below.
            val paywallConfig: PaywallConfiguration = appConfig.paywallConfiguration ?: return Pair(null, null)
            val meterConfig: NewsPaywallMeterConfig? = paywallConfig.newsPaywallMeterConfig
            val paywall = NewsPaywall.create(
                application,
                meterConfig,
                { newsNetworking?.articleFeedArticle(it)?.map { article -> article.article } ?: Single.error(
                    IllegalStateException("News networking not configured")
                ) },
                entitlementsProvider,
                disposeBag,
            )
            // A purchase manager factory exists only when at least one subscription product id is
            // configured; a null or empty list gives null.
            val subscriptionIds = paywallConfig.iapProducts?.subscriptionProducts?.map {
                it.identifier
            }
            val purchaseFactory = if (subscriptionIds.isNullOrEmpty())
                null
            else
                PurchaseManagerFactory(subscriptionIds = subscriptionIds.toTypedArray())
            Pair(paywall, purchaseFactory)
        } else {
            Pair(null, null)
        }
    }

    /**
     * May return null, in which case analytics, login and banner ads run without a consent
     * interface.
     */
    private fun configurePrivacyPolicyConsent(appConfig: AppConfig): PrivacyPolicyConsentInterface? {
        return createPrivacyPolicyConsent(
            appConfig.privacyPolicyConfiguration,
            appConfig.externalCmpConfig,
            application,
            sharedPreferences,
        )
    }

    /**
     * Returns null without a review prompt config and otherwise stores the manager so
     * onAppLaunched can notify its tracker.
     */
    private fun configureReviewPromptManager(
        appConfig: AppConfig,
        appDebugInfoProvider: AppDebugInfoProvider,
    ): ReviewPromptManager? {
        return ReviewPromptManager(
            appConfig.reviewPromptConfig ?: return null,
            sharedPreferences,
            appDebugInfoProvider
        ).also {
            this.reviewPromptManager = it
        }
    }

    /**
     * The updater is kept in a field so invalidate() can release it; nothing is created without a
     * saved articles service.
     */
    private fun configureSavedArticlesRelatedFeedsUpdater(savedArticlesService: SavedArticlesService?) {
        if (savedArticlesService != null) {
            savedArticlesRelatedFeedsUpdater =
                    SavedArticlesRelatedFeedsUpdater(
                        userProfile,
                        null,
                        savedArticlesService.articles,
                        disposeBag
                    )
        }
    }

    /**
     * Saved articles need a bookshelf list config and a list id under the "saved-articles" alias;
     * otherwise the feature is off.
     */
    private fun configureSavedArticlesService(appConfig: AppConfig, entitlementsProvider: EntitlementsProvider?): SavedArticlesService? {
        val bookshelfListConfig = appConfig.bookshelfListConfig ?: return null
        // The alias key is fixed in SAVED_ARTICLES_LIST_ID_ALIAS.
        val listId = bookshelfListConfig.listIds[SAVED_ARTICLES_LIST_ID_ALIAS] ?:
            return null

        val gson = JsonSerialization.default

        // Each JWT change reloads saved articles; the reload is skipped until init() has stored
        // the async provider.
        entitlementsProvider?.jwtObservable?.subscribeBy {
            updateSavedArticles()
        }?.disposeIn(disposeBag)

        val api = ListAPI(
            baseUrl = bookshelfListConfig.baseUrl,
            gson = gson,
            tokenProvider = { entitlementsProvider?.jwt },
        )
        val parser = ListAPIParser(json = gson)
        val networking = ListAPINetworking(
            api = api,
            urlSingleFactory = UrlSingleFactory.make(appdataNetworking),
            parser = parser,
        )

        // Pages of 10 items are fetched and kept in an on-disk cache under the app cache
        // directory.
        val service = ListAPIService(
            listId = listId,
            pageSize = 10,
            networking = networking,
            parser = parser,
            cache = ListAPICache(File(application.cacheDir, "saved-articles-cache")),
            disposeBag = disposeBag,
        )

        return SavedArticlesService(
            service = service,
            toastPoster = toastPoster,
            disposeBag = disposeBag,
            context = localeContext,
        )
    }

    /**
     * Uses the app name and version from the debug info provider, so configureAppInfoProvider must
     * run first.
     */
    private fun configureWebViewCustomWebUserAgent(appDebugInfoProvider: AppDebugInfoProvider) {
        CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
            context = application,
            buildNumber = "2024100300",
            appName = appDebugInfoProvider.appName,
            versionNumber = appDebugInfoProvider.versionNumber
        )
    }

    /**
     * Returns null when the storage location gives no cache file; otherwise it creates the
     * database before returning.
     */
    private fun createNewsCache(): NewsCache? {
        val location = userProfile.storageLocation
        val file = DataStorage.newsCacheFile(application, location) ?: return null
        return NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(file)))
            .also { it.create() }
    }

    /**
     * Bridges the ad SDK's token callback into a suspend call, resuming with whatever token the
     * callback delivers, null included.
     */
    private suspend fun getUserToken(): String? {
        val adManager = Provider.adManager.value() as AdManager
        return suspendCoroutine { continuation ->
            AdsPrivateApi.getUserToken(adManager, object : AdsPrivateApi.UserTokenCallback {
                override fun onUserToken(token: String?) {
                    continuation.resume(token)
                }
            })
        }
    }

    /**
     * Launch events and review tracking are recorded only when the app launched into the
     * foreground.
     */
    private fun onAppLaunched() {
        val background = applicationLifecycle.appInBackground
        if (!background) {
            LibraryAnalytics.write(Event.create("Did Launch To Foreground"))
            reviewPromptManager?.tracker?.onAppLaunch()
        }
    }

    /**
     * Depending on the config and existing state, updates, clears or creates the editions
     * standalone, returning a Single that completes when it is ready.
     */
    private fun prepareEditions(
        appConfig: AppConfig,
        oauth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): Single<Unit> {
        val isEnabled = appConfig.isEditionsSdkEnabled()
        val hasEditions = Provider.editionsStandalone.isSet
        val errorAssetMapping = appConfig.editionsErrorAssetMapping
        val oauth2Config: OAuth2Config? = appConfig.oauth2Config
        // Lazy so the ad manager is read only on the branch that creates a new EditionsStandalone.
        val adManager by lazy { Provider.adManager.get()!! }

        // OAuth2 tokens are used only when both the OAuth2 config and manager exist; otherwise the
        // entitlements-based token provider is used.
        fun createTokenProvider(): TokenProvider {
            val sdkTokenProvider = if (oauth2Config != null && oauth2LoginManager != null) {
                OAuth2TokenProvider(
                    oauth2Config.editionsDownloadToken,
                    oauth2LoginManager,
                    scope
                )
            } else {
                null
            }
            val tokenProvider = sdkTokenProvider ?: EditionsTokenProvider(entitlementsProvider)
            return tokenProvider
        }

        // An existing instance gets a fresh token provider whether or not editions are enabled;
        // disabled without an instance clears the slot; enabled without one creates it.
        return when {
            !isEnabled || hasEditions -> when (hasEditions) {
                true -> {
                    Provider.editionsStandalone.get()?.editions?.updateTokenProvider(createTokenProvider())
                    Single.just(Unit)
                }
                false -> {
                    Provider.editionsStandalone.set(null)
                    Single.just(Unit)
                }
            }
            else -> {
                val editionsTokenProvider = createTokenProvider()
                // Reuses the instance in the field from an earlier configuration if there is one.
                val editionsStandalone = editionsStandalone ?: EditionsStandalone(
                    application.packageName,
                    editionsTokenProvider,
                    application,
                    adManager,
                    appdataNetworking,
                    userProfile,
                    presenter = EditionsDownloadFailurePaywallPresenter(errorAssetMapping),
                    toastPoster,
                    localeContext,
                )
                this.editionsStandalone = editionsStandalone
                // Preparation runs as a coroutine in the scope and is exposed as a Single for
                // configureDependencies to wait on.
                return scope.coroutineSingle { editionsStandalone.prepare() }
            }
        }
    }

    /**
     * Refreshes news feeds, editions and saved articles right after launch, bracketing the feed
     * refresh with the remote data update coordinator.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds {
            remoteDataUpdateCoordinator.onFinishedUpdatingData()
        }
        editionsStandalone?.updateFeed()
        updateSavedArticles()
    }

    /**
     * A null token is recorded as an empty string in both analytics and debug info.
     */
    private fun setUserTokenInAnalytics(
        appDebugInfoProvider: AppDebugInfoProvider,
        token: String?
    ) {
        LibraryAnalytics.addExternalAttributes(mapOf("RichieDeviceIdentifier" to token.orEmpty()))
        appDebugInfoProvider.userToken = token.orEmpty()
    }

    /**
     * Bookmarks refresh their authorization through a token refresher that reads the authorization
     * identifier from Librarian on demand.
     */
    private fun setupBookmarks(): BookmarksProvider {
        return BookmarksSetup.configureBookmarks(
            application = application,
            userProfile = userProfile,
            authorizationTokenRefresher = AuthorizationTokenRefresher(
                appdataNetworking = appdataNetworking,
                userProfile = userProfile,
                authorizationIdentifierProvider = { Librarian.getAuthorizationIdentifier(application) }
            ),
            appdataNetworking,
        )
    }

    /**
     * Returns null when the config has no OAuth2 settings.
     */
    private fun setupOauth2Login(appConfig: AppConfig, privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?): OAuth2LoginManager? {
        val oauth2Config = appConfig.oauth2Config
        return if (oauth2Config != null)
            OAuth2LoginManager(
                application,
                oauth2Config,
                urlAsyncFactory, privacyPolicyConsentInterface, scope
            )
        else null
    }

    /**
     * Does nothing until init() has stored the async provider or when saved articles are not
     * configured.
     */
    private fun updateSavedArticles() {
        val savedArticlesService = asyncProvider?.savedArticlesService ?: return
        savedArticlesService.update()
    }

    /**
     * Must be called once before the foreground and background callbacks do useful work, since
     * they read the async provider and launch state it sets up.
     */
    suspend fun init() {
        // A failure to get the app set identifier propagates out of init() without retry.
        val appSetId = AppSetIdProvider.appSetIdentifier(application).valueOrThrow()

        val asyncProvider = configureDependencies(appConfig, appSetId)
        this.asyncProvider = asyncProvider
        Provider.async = asyncProvider

        // Retries until the Firebase id, the user token and the launch entitlements refresh are
        // all available, waiting 5 seconds between attempts.
        while (true) {
            try {
                firebaseTokenUpdateListener.ensureFirebaseId().valueOrThrow()
                val token = getUserToken()
                // Blocks until appLaunchEntitlementsRefreshCompleted has run at least once.
                waitForAppLaunchEntitlementsRefresh.valueOrThrow()
                setUserTokenInAnalytics(asyncProvider.appDebugInfoProvider, token)
                break
            } catch (e: Exception) {
                Log.error("Could not get everything required for launch, retrying ($e)")
                // Reports each failed attempt to the app state, using the exception message or the
                // unknown error code when there is none.
                appState.onAppInitializationFailed((e.message ?: LaunchError.UNKNOWN.code))
                delay(5000)
            }
        }

        // Reached only after the retry loop succeeds, so readiness is never reported before the
        // user token is in analytics.
        launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)

        appState.onAppReadyToLaunch()

        LibraryAnalytics.startSession()

        onAppLaunched()
        refreshContentAfterLaunch()
        registerFirstLaunchIfNeeded(sharedPreferences)
    }

    /**
     * Releases services and references built by configureDependencies; cancelling the scope last
     * stops any coroutine started by them.
     */
    suspend fun invalidate() {
        // Cleared first so other code stops reaching the services being torn down.
        Provider.async = null
        newsFeedQueue?.shutDown()
        newsFeedQueue = null
        reviewPromptManager = null
        savedArticlesRelatedFeedsUpdater = null
        newsOfflinePrecacher?.stop()
        newsOfflinePrecacher = null
        editionsStandalone = null
        privacyPolicyConsentListener = null
        LibraryAnalytics.reset()
        // Ends every Rx subscription created here and by services that were given the disposeBag.
        disposeBag.dispose()
        scope.cancel()
    }

    /**
     * Closes the analytics session and vacuums the news cache each time the app goes to the
     * background.
     */
    fun onAppToBackground() {
        LibraryAnalytics.write(Event.create("Did Move To Background"))
        LibraryAnalytics.endSession()
        vacuumNewsCache(sharedPreferences)
    }

    /**
     * Notification registration and entitlement refresh run on every foreground, including the
     * first.
     */
    fun onAppToForeground() {
        notificationsManager.updateRegistration()
        asyncProvider?.entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
        // The first call only marks the launch, because init() already records the launch event
        // and refreshes content.
        if (!appLaunched) {
            appLaunched = true
            return
        }

        LibraryAnalytics.resumeSession()
        LibraryAnalytics.write(Event.create("Did Move To Foreground"))

        // Network-bound refreshes and the restart check are skipped when offline, while saved
        // articles are still updated below.
        if (networkStateProvider.isInternetConnectionAvailable) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()
            userProfile.appConfig?.also {
                AppUtils.restartAppIfIdentifierHasChanged(application, it.forceForegroundRestartIdentifier)
            }
            // Unlike the launch refresh, completion here also notifies feed update listeners.
            newsFeedsUpdater.updateNewsFeeds {
                remoteDataUpdateCoordinator.onFinishedUpdatingData()
                newsFeedsUpdatedNotifier.feedsUpdated()
            }
            BooksGateway.bookLibraryController()?.updateColorsAndFonts()
            editionsStandalone?.updateFeed()
        }

        updateSavedArticles()
    }

    /**
     * Set by prepareEditions and refreshed on launch and foreground.
     */
    private var editionsStandalone: EditionsStandalone? = null
    /**
     * Keeps the consent listener registered in configureAnalytics until invalidate().
     */
    private var privacyPolicyConsentListener: PrivacyPolicyConsentListener? = null
    /**
     * One storage shared by the feed transformer, feed provider factory, driver factory, event
     * loggers and the async provider.
     */
    private val sharedStateStorage: SharedStateStorage = SharedStateStorage()

    companion object {
        // 100 MiB, that is 100 × 1024 × 1024 = 104,857,600 bytes, for the news feed HTTP cache.
        private const val MAX_CACHE_SIZE = 100L * 1024 * 1024

        // Key looked up in the bookshelf list ids to find the saved articles list.
        private const val SAVED_ARTICLES_LIST_ID_ALIAS = "saved-articles"
    }
}
