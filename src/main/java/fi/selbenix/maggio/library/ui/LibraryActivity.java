/*
 * Hosts the library screen. In onCreate it builds the collaborators the screen needs, hands many
 * of them to Provider's update methods along with this activity, and in onDestroy it releases
 * them. Creation follows a dependency order: analytics loggers, layout and refresh indicator,
 * fragment presenter, then a local HTTP server whose port the welcome and purchase-flow presenters
 * read, then the purchase manager and tab and news controllers, and then the
 * NavigationCoordinator, which shows the privacy policy and then the welcome view. onResume
 * repeats that initial-view check and handles the launch intent through a Once. Issue, bookmark,
 * springboard, sign-in and universal-link callbacks all lead into goToTab, openSectionUrl,
 * openAssetWebViewFragment, an IntentChecker or the NavigationCoordinator.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.Once;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.HelperProvider;
import fi.selbenix.maggio.library.InAppUpdater;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorer;
import fi.selbenix.maggio.library.editorialpicks.EditorialPick;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.ArticleContext;
import fi.selbenix.maggio.library.news.NewsArticleHttpServer;
import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import fi.selbenix.maggio.library.news.NewsArticleOpenerController;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.news.NewsSectionOpener;
import fi.selbenix.maggio.library.news.NewsSectionOpenerController;
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory;
import fi.selbenix.maggio.library.news.PurchaseFlowType;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.SelectionItemAction;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener;
import fi.selbenix.maggio.library.notifications.IntentChecker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterKt;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.reviews.ReviewPromptManager;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.alerts.StandaloneAlertPresenter;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.IUniversalLinkOpener;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.library.util.UniversalLinkAction;
import fi.selbenix.maggio.library.util.UniversalLinkOpener;
import fi.selbenix.maggio.library.util.UniversalLinkParser;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;
import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The class implements the link-opening, issue, sign-in and springboard callback interfaces
 * itself, so it passes itself wherever those callbacks are expected, for example to
 * UniversalLinkOpener and IntentChecker.
 */
@SuppressWarnings("deprecation")
public class LibraryActivity extends OrientationControlActivity implements IUniversalLinkOpener, IssueCallbacks,
        SignInCallbacks, SpringboardCallbacks {

    /**
     * The final fields come from Provider in the constructor. The non-final ones are created in
     * onCreate and several are set to null in onDestroy, which is why the methods null-check them.
     */
    private final LocaleContext mLocaleContext;
    private final AsyncProvider mProvider;
    private final UserProfile mUserProfile;
    private final UUID mActivityId;
    private final NotificationsManager mNotificationsManager;
    private final AssetPackHtmlProvider mAssetPackHtmlProvider;
    private final AssetPackProvider mAssetPackProvider;
    private final ScreenTracker mScreenTracker;
    /**
     * Stays null unless the app config carries an in-app update config; onResume and onDestroy
     * check for that.
     */
    private InAppUpdater mInAppUpdater;
    private AutomaticIapRestorer mAutomaticIapRestorer;
    /**
     * Read by the restoredSubscriptions callback, which skips the notification while this is null.
     */
    private SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier;
    private LibraryViewController mLibraryViewController;
    private FragmentPresenter mFragmentPresenter;
    private NavigationCoordinator mNavigationCoordinator;

    private PurchaseManager mPurchaseManager;
    private NewsArticleHttpServer mPaywallHttpServer;
    /**
     * Null when the user profile yields no filtered tab configurations. It is passed unchanged to
     * IntentChecker and UniversalLinkOpener.
     */
    private PushNewsArticleProvider mNewsArticleProvider;
    /**
     * Set only when the app config has a news config; openSectionUrl does nothing without it.
     */
    private NewsSectionOpenerFactory mNewsSectionOpenerFactory;
    private StandaloneAlertPresenter mStandaloneAlertPresenter;
    private final RemoteDataUpdateCoordinator mRemoteDataUpdateCoordinator;

    /**
     * Collects the subscriptions made in onCreate. onDestroy disposes it first, so their callbacks
     * stop before the rest is released.
     */
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();

    private RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController;

    /**
     * onResume runs the launch-intent check through this Once instead of calling it directly.
     */
    private final Once mTasksAfterCreation = new Once();

    /**
     * Pulls shared objects from Provider before any lifecycle callback runs. mProvider comes from
     * getAsync and may be null, which onCreate handles by finishing the activity.
     */
    public LibraryActivity() {
        mLocaleContext = Provider.INSTANCE.getStatic().getLocaleContext();
        mUserProfile = Provider.INSTANCE.getStatic().getUserProfile();
        // Create an activity id that can be used to remove activity specific loggers
        mActivityId = UUID.randomUUID();
        mNotificationsManager = Provider.INSTANCE.getStatic().getNotificationsManager();
        mAssetPackHtmlProvider = Provider.INSTANCE.getStatic().getAssetPackHtmlProvider();
        mScreenTracker = Provider.INSTANCE.getStatic().getScreenTracker();
        mRemoteDataUpdateCoordinator = Provider.INSTANCE.getStatic().getRemoteDataUpdateCoordinator();
        mAssetPackProvider = Provider.INSTANCE.getStatic().getAssetPackProvider();
        mProvider = Provider.INSTANCE.getAsync();
        // Stays null until onCreate builds the notifier around the AutomaticIapRestorer.
        mSubscriptionRestoreUiNotifier = null;
    }

    /**
     * Only logs and then defers to the superclass, so configuration changes delivered here rebuild
     * none of the controllers.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Log.verbose("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Skipping super keeps the framework from saving fragment and view state. onCreate also hands
     * super a null bundle, so the UI is built fresh on each creation.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Intentionally stores nothing in the bundle.
    }

    /**
     * Later steps depend on earlier ones: the presenters need the running HTTP server's port, and
     * the NavigationCoordinator needs the presenters and the FragmentPresenter. Reordering these
     * steps can hand nulls or unstarted objects onward.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The real savedInstanceState is used only here; super.onCreate is given null on the next
        // line.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        super.onCreate(null);
        hideActionBar();

        // Without the async provider nothing below can be built, so the activity closes at once.
        if (mProvider == null) {
            finish();
            return;
        }

        // Stops setup when the activity is already finishing at this point; onResume makes the
        // same check.
        if (isFinishing()) {
            return;
        }

        mStandaloneAlertPresenter = new StandaloneAlertPresenter(this, getLifecycleScope());

        final AppConfig appConfig = mUserProfile.getAppConfig();

        // The external loggers are created with this activity as their context, so each activity
        // instance has its own set.
        List<LibraryEventLogger> eventLoggers = mProvider.getActivityLoggersCreator().createExternalLoggers(this, mProvider.getAnalyticsContextUpdater());

        // Loggers registered under this activity's id are removed again in onDestroy().
        LibraryAnalytics.INSTANCE.setActivityLoggers(mActivityId, eventLoggers);

        // Each shared holder receives this activity as the first argument of update. The ad
        // registry gets it as its context, and onDestroy resets that to null.
        Provider.INSTANCE.getUniversalLinkOpener().update(this, this);
        Provider.INSTANCE.getActivityScope().update(this, getLifecycleScope());
        Provider.INSTANCE.getUiContext().update(this, this);
        mProvider.getAdViewProviderRegistry().updateContext(this, this);

        // The layout has to be set before any findViewById. The refresh indicator becomes a
        // listener on the shared update coordinator, and onDestroy removes it again.
        setContentView(R.layout.m_activity_library);
        SwipeRefreshLayout remoteDataUpdatingIndicatorView = findViewById(R.id.m_remote_data_loading_indicator);
        mRemoteDataUpdatingIndicatorController = new RemoteDataUpdatingIndicatorController(remoteDataUpdatingIndicatorView,
                this, mRemoteDataUpdateCoordinator);
        mRemoteDataUpdateCoordinator.addListener(mRemoteDataUpdatingIndicatorController);

        configureUI();

        final ViewGroup libraryViewContainer = findViewById(R.id.m_library_fragment_container);
        // This one FragmentPresenter drives the library container. It is also the helper set on
        // CmpPresentationHelperHolder and the target of the privacy-policy presenter, and it is
        // published through Provider at the end of onCreate.
        mFragmentPresenter = new FragmentPresenter(R.id.m_library_fragment_container, libraryViewContainer,
                getSupportFragmentManager());
        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(mFragmentPresenter);
        NewsPaywall paywall = mProvider.getPaywall();

        // The in-app updater is built only when the config provides settings for it; otherwise
        // mInAppUpdater stays null.
        if ((appConfig != null) && (appConfig.inAppUpdateConfig != null)) {
            mInAppUpdater = new InAppUpdater(this, appConfig.inAppUpdateConfig, libraryViewContainer, mLocaleContext);
        }
        // The restorer is created before the purchase manager so that the availability callback
        // and the automatic restore below can use it.
        mAutomaticIapRestorer = new AutomaticIapRestorer();
        mSubscriptionRestoreUiNotifier = new SubscriptionRestoreUiNotifier(mAutomaticIapRestorer);

        // Looks up the asset pack directory each time it is invoked rather than once here, and
        // returns null while no asset pack is present.
        Function0<File> assetPackBaseDirectoryProvider = () -> {
            if (mAssetPackProvider.getAssetPack() == null) {
                return null;
            }
            return new File(mAssetPackProvider.getAssetPack().getAssetsDir());
        };
        Function0<File> mraidContentDirectoryProvider = () -> mProvider.getNewsFeedProviderFactory().getMraidFileProvider().invoke();
        // The server is started before any presenter reads getListeningPort, and the welcome and
        // purchase-flow presenters below all depend on that port. onDestroy stops it.
        mPaywallHttpServer = new NewsArticleHttpServer(assetPackBaseDirectoryProvider, mraidContentDirectoryProvider,
                Executors.newSingleThreadScheduledExecutor(), ExecutorPool.INSTANCE.getCpuExecutor(), 0);
        mPaywallHttpServer.start();

        // Returns true when there is no restorer or when it is not restoring paywall purchases
        // automatically. For example, while an automatic restore is running it returns false.
        Function0<Boolean> userIsNotProcessingSubscriptionPurchase = () -> {
            if (mAutomaticIapRestorer == null) {
                return true;
            }
            boolean userIsProcessingSubscriptionPurchase = mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically();
            return !userIsProcessingSubscriptionPurchase;
        };
        // Passes the restored purchases, and whether the restore was automatic, to the notifier.
        // Returning null satisfies the Unit-typed function.
        Function2<InAppPurchaseDescriptions, Boolean, Unit> restoredSubscriptions = (purchases, isAutomaticRestore) -> {
            if (mSubscriptionRestoreUiNotifier != null) {
                mSubscriptionRestoreUiNotifier.notifyUserIfNeeded(purchases, isAutomaticRestore);
            }
            return null;
        };
        PaywallIapContext paywallIapContext = new PaywallIapContext(userIsNotProcessingSubscriptionPurchase, restoredSubscriptions);

        // A missing factory leaves mPurchaseManager null, which skips the automatic restore and
        // registers an IapRestorer that wraps null.
        PurchaseManagerFactory purchaseManagerFactory = mProvider.getPurchaseManagerFactory();
        if (purchaseManagerFactory != null) {
            mPurchaseManager = purchaseManagerFactory.create(this, paywallIapContext);
        }
        if (mAutomaticIapRestorer != null && mPurchaseManager != null) {
            mAutomaticIapRestorer.restorePaywallPurchases(mPurchaseManager);
        }
        // This registration with true is replaced by IapRestorer(false, null) in the else branch
        // below when there is no paywall or no asset pack.
        Provider.INSTANCE.getIapRestorer().update(this, new IapRestorer(true, mPurchaseManager));

        // Each presenter stays null unless its config conditions hold, and the
        // NavigationCoordinator receives them as they are, nulls included.
        WelcomeViewPresenter welcomeViewPresenter = null;
        PurchaseFlowViewPresenter purchaseFlowViewPresenter = null;
        PurchaseFlowViewPresenter registerMorePresenter = null;
        PurchaseFlowViewPresenter purchaseFlowEditionPickerPresenter = null;
        PurchaseFlowViewPresenter restorePurchasesPresenter = null;
        PurchaseFlowViewPresenterFactory purchaseFlowViewPresenterFactory = null;

        // The welcome view exists only when the config lists show-on-launch configurations.
        if (appConfig != null && appConfig.showOnLaunchConfigurations != null) {
            welcomeViewPresenter = new WelcomeViewPresenter(mPaywallHttpServer.getListeningPort(),
                    mAssetPackHtmlProvider, libraryViewContainer, WelcomeViewPresenter.Companion.preferences(this),
                    AndroidVersionUtils.legacyPreferences(this), mPurchaseManager, paywallIapContext,
                    paywall, mUserProfile, getLifecycleScope());
        }

        final WelcomeViewPresenter restoredWelcomeViewPresenter = welcomeViewPresenter;
        // The callback runs once: after notifying the welcome presenter, if there is one, it
        // clears itself, so a second restored subscription triggers nothing.
        paywallIapContext.setRestoredActiveSubscriptionCallback(() -> {
            if (restoredWelcomeViewPresenter != null) {
                restoredWelcomeViewPresenter.notifyOnRestoredPurchases();
            }
            paywallIapContext.setRestoredActiveSubscriptionCallback(null);
            return null;
        });

        // The purchase-flow presenters need both a paywall and an asset pack, since each one is
        // built from an asset-pack HTML file and the local server's port.
        if (paywall != null && mAssetPackHtmlProvider.getHasAssetPack()) {
            purchaseFlowViewPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                    mAssetPackHtmlProvider, AssetPackHtmlFile.SignInScreen.INSTANCE, libraryViewContainer,
                    paywall, paywallIapContext, PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                    getLifecycleScope(), "");
            // Each presenter gets its own PurchaseFlowInteractor, wired back to that same
            // presenter, the purchase manager and the shared IAP context.
            purchaseFlowViewPresenter.setListener(new PurchaseFlowInteractor(purchaseFlowViewPresenter,
                    mPurchaseManager, paywallIapContext, null));

            registerMorePresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                    mAssetPackHtmlProvider, AssetPackHtmlFile.Register.INSTANCE, libraryViewContainer,
                    paywall, paywallIapContext, PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                    getLifecycleScope(), "");
            registerMorePresenter.setListener(new PurchaseFlowInteractor(registerMorePresenter,
                    mPurchaseManager, paywallIapContext, null));

            // The edition picker is added only when the config has an editions issue metadata URL.
            // Like the restore presenter, it uses Single.just("unknown") instead of
            // legacyAccessInformation().
            if (appConfig != null && appConfig.getEditionsIssueMetadataUrl() != null) {
                purchaseFlowEditionPickerPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                        mAssetPackHtmlProvider, AssetPackHtmlFile.PaywallScreen.INSTANCE, libraryViewContainer,
                        paywall, paywallIapContext, Single.just("unknown"), getLifecycleScope(), "");
                purchaseFlowEditionPickerPresenter.setListener(new PurchaseFlowInteractor(purchaseFlowEditionPickerPresenter,
                        mPurchaseManager, paywallIapContext, null));
            }

            // Uses the same paywall screen as the edition picker but passes the PURCHASE flow type
            // value, where the other presenters pass an empty string.
            restorePurchasesPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                    mAssetPackHtmlProvider, AssetPackHtmlFile.PaywallScreen.INSTANCE, libraryViewContainer,
                    paywall, paywallIapContext, Single.just("unknown"), getLifecycleScope(), PurchaseFlowType.PURCHASE.getValue());
            restorePurchasesPresenter.setListener(new PurchaseFlowInteractor(restorePurchasesPresenter,
                    mPurchaseManager, paywallIapContext, null));

            // The factory is published through Provider and is also passed to the
            // NavigationCoordinator.
            purchaseFlowViewPresenterFactory = new PurchaseFlowViewPresenterFactory(mPaywallHttpServer.getListeningPort(),
                    mAssetPackHtmlProvider, libraryViewContainer, paywall, paywallIapContext, Single.just("unknown"), mPurchaseManager);
            Provider.INSTANCE.getPurchaseFlowViewPresenterFactory().update(this, purchaseFlowViewPresenterFactory);
        } else {
            Provider.INSTANCE.getIapRestorer().update(this, new IapRestorer(false, null));
        }

        // The prompt manager gets one opportunity now, and then one for each opportune moment the
        // book library reports.
        ReviewPromptManager reviewPromptManager = mProvider.getReviewPromptManager();
        if (reviewPromptManager != null) {
            reviewPromptManager.opportunityToDisplayPrompt(this);
            // The book library tells of its own opportune moments (books read).
            mDisposeBag.add(Provider.INSTANCE.getBookLibraryController().getSingle()
                    .flatMapObservable(books -> books.getValue() == null ? Observable.<Unit>never() : books.getValue().getOpportuneMomentForReviewPrompt())
                    .subscribe(moment -> runOnUiThread(() -> reviewPromptManager.opportunityToDisplayPrompt(this))));
        }

        // Tab groups stay null when they are absent, while tab configurations default to an empty
        // list. LibraryViewController receives both as they are.
        List<TabGroupConfig> tabGroups = null;
        if (appConfig != null && appConfig.tabGroups != null) {
            tabGroups = Arrays.asList(appConfig.tabGroups);
        }
        List<TabConfiguration> tabConfigurationList;
        if (appConfig != null && appConfig.tabConfigurations != null) {
            tabConfigurationList = Arrays.asList(appConfig.tabConfigurations);
        } else {
            tabConfigurationList = new ArrayList<>();
        }
        // The article provider uses the profile's group-filtered tabs, not the raw list above, and
        // is created only when that result is non-null.
        TabConfiguration[] tabConfigurations = mUserProfile.getTabConfigurationsFilteredWithTabGroups();
        if (tabConfigurations != null) {
            mNewsArticleProvider = new PushNewsArticleProvider(tabConfigurations);
        }

        // With a news config, an article opener is published through Provider and a section opener
        // factory is built from the section base URL.
        if (appConfig != null && appConfig.newsConfig != null) {
            NewsArticleOpenerController articleOpenerController = new NewsArticleOpenerController(this,
                    mUserProfile, getLifecycleScope());
            Provider.INSTANCE.getNewsArticleOpenerFactory().update(this, articleOpenerController);

            mNewsSectionOpenerFactory = new NewsSectionOpenerController(appConfig.newsConfig.getSectionBaseUrl());
        }

        PrivacyPolicyPresenterInterface privacyPolicyPresenter =
                PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(mFragmentPresenter, appConfig);

        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        BottomNavigationView bottomNavigationView = findViewById(R.id.m_bottom_navigation_bar);
        // Falls back to the default bottom bar when the config is missing or has no bottom bar
        // configuration.
        BottomTabBarConfiguration bottomTabBarConfiguration = appConfig != null ? appConfig.bottomTabBarConfiguration : null;
        if (bottomTabBarConfiguration == null) {
            bottomTabBarConfiguration = BottomTabBarConfiguration.Companion.defaultConfig();
        }
        boolean containsIssues = appConfig != null && appConfig.containsIssues();
        mLibraryViewController = new LibraryViewController(this, supportFragmentManager,
                bottomNavigationView, bottomTabBarConfiguration, tabConfigurationList, tabGroups, containsIssues);

        Provider.INSTANCE.getLibraryViewController().update(this, mLibraryViewController);

        // Built after every presenter it coordinates, and given this activity and the lifecycle
        // scope.
        mNavigationCoordinator = new NavigationCoordinator(privacyPolicyPresenter, welcomeViewPresenter,
                purchaseFlowViewPresenter, registerMorePresenter, purchaseFlowEditionPickerPresenter,
                restorePurchasesPresenter, purchaseFlowViewPresenterFactory, mFragmentPresenter, mUserProfile,
                mProvider.getOauth2LoginManager(), this, getLifecycleScope());
        Provider.INSTANCE.getNavigationCoordinator().update(this, mNavigationCoordinator);

        // The first privacy-policy and welcome check runs here, and onResume repeats it on each
        // resume. The FragmentPresenter is published to Provider only after this check.
        showInitialViewsFromNavigation();
        Provider.INSTANCE.getFragmentPresenter().update(this, mFragmentPresenter);

        if (welcomeViewPresenter != null) {
            WelcomeViewPresenter welcomeViewPresenterReference = welcomeViewPresenter;
            // Each login-state emission gives the welcome presenter another chance to show, with a
            // completion that does nothing.
            mDisposeBag.add(mProvider.getLoginStateProvider().getLoginState()
                    .subscribe((loginState) -> {
                        welcomeViewPresenterReference.opportuneTimeToDisplayWelcomeView(() -> null);
                    }));
        }

        SavedArticlesService service = mProvider.getSavedArticlesService();

        if (service != null) {
            // Whenever the saved-articles service reports that login is required, the sign-in view
            // opens with an empty payload, provided the coordinator still exists.
            mDisposeBag.add(service.getLoginRequired().subscribe((v) -> {
                if (mNavigationCoordinator != null) {
                    mNavigationCoordinator.showModalSignInView(new HashMap<>());
                }
            }));
        }

        // The notification permission is requested last, after the UI and navigation are in place.
        mNotificationsManager.requestNotificationPermissionIfNeeded(this);
    }

    /**
     * Fetches the activity's lifecycle coroutine scope on each call. That scope is handed to
     * presenters and to Provider's activity scope.
     */
    private LifecycleCoroutineScope getLifecycleScope() {
        return LifecycleOwnerKt.getLifecycleScope(this);
    }

    /**
     * Applies the status-bar color and the window background from the profile's color
     * configuration, resolving the background for the current theme. It runs after setContentView
     * and before any fragment is presented.
     */
    private void configureUI() {
        final ColorConfiguration configuration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        final Window window = getWindow();
        UIUtils.setStatusBarColorFromAppconfig(window, mUserProfile);
        window.setBackgroundDrawable(new ColorDrawable(configuration.getLibraryBackgroundColor().colorForCurrentTheme(this)));
    }

    /**
     * Runs on each return to the foreground, but does nothing further once the activity is
     * finishing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }

        HelperProvider helperProvider = HelperProvider.INSTANCE;
        // Marks the main activity as shown the first time any instance resumes; the isSet check
        // keeps it from being set again.
        if (!helperProvider.getMainActivityShown().isSet()) {
            helperProvider.getMainActivityShown().set(Boolean.TRUE);
        }

        // The launch intent is checked with the app config current at resume time, not one
        // captured in onCreate.
        mTasksAfterCreation.run(() -> {
            checkForNotificationIntent(mUserProfile.getAppConfig());
        });

        if (mStandaloneAlertPresenter != null) {
            mStandaloneAlertPresenter.showAppConfigAlertIfNeeded(mUserProfile);
        }

        // Repeats the privacy-policy and then welcome check on each resume.
        showInitialViewsFromNavigation();

        if (mInAppUpdater != null) {
            mInAppUpdater.checkForUpdates();
        }
    }

    /**
     * Disposes the subscriptions before anything else, then stops and nulls each owned object. The
     * null checks cover the case where onCreate returned early.
     */
    @Override
    public void onDestroy() {
        mDisposeBag.dispose();
        // Remove the loggers created for this activity.
        LibraryAnalytics.INSTANCE.removeActivityLoggers(mActivityId);

        if (mPurchaseManager != null) {
            mPurchaseManager.dispose();
            mPurchaseManager = null;
        }
        if (mPaywallHttpServer != null) {
            mPaywallHttpServer.stop();
            mPaywallHttpServer = null;
        }
        if (mInAppUpdater != null) {
            mInAppUpdater.onDestroy();
            mInAppUpdater = null;
        }
        if (mProvider != null) {
            // Passing null clears the ad registry's context for this activity.
            mProvider.getAdViewProviderRegistry().updateContext(this, null);
        }
        if (mLibraryViewController != null) {
            mLibraryViewController.onDestroyView();
            mLibraryViewController = null;
        }
        if (mFragmentPresenter != null) {
            mFragmentPresenter.invalidate();
            mFragmentPresenter = null;
        }
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.invalidate();
            mNavigationCoordinator = null;
        }
        if (mRemoteDataUpdatingIndicatorController != null) {
            mRemoteDataUpdateCoordinator.removeListener(mRemoteDataUpdatingIndicatorController);
            mRemoteDataUpdatingIndicatorController = null;
        }

        // The book library controller is obtained through BooksGateway and is told that this
        // activity's views are going away.
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController != null) {
            bookLibraryController.onDestroyView(this);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Records the front section as the current screen for any returning result, before the
        // superclass handles it.
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The book library gets the first chance to handle the key. Only when it is absent or
        // declines does the default back handling run.
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        boolean controllerProcessed = (bookLibraryController != null) && (bookLibraryController.handleBackPressed());
        if (controllerProcessed) {
            Log.debug("Books intercepted back button press");
            return;
        }
        super.onBackPressed();
    }

    private void checkForNotificationIntent(final AppConfig appConfig) {
        // Checks the intent returned by getIntent, the one this activity currently holds.
        newIntentChecker(appConfig).checkIntent(getIntent());
    }

    /**
     * The checker that opens what an intent names: an article, a tab, a section, an asset page or
     * an issue (by its guid and page).
     */
    private IntentChecker newIntentChecker(final AppConfig appConfig) {
        // A remote article presenter is created only when the news config has remote article
        // settings; otherwise null is passed.
        NewsRemoteArticlePresenter remoteArticlePresenter = null;
        if (appConfig != null && appConfig.newsConfig != null && appConfig.newsConfig.getRemoteArticlesConfig() != null) {
            remoteArticlePresenter = new NewsRemoteArticlePresenter(appConfig.newsConfig.getRemoteArticlesConfig(), getLifecycleScope());
        }

        // Each callback returns null for the Unit-typed functions. Section links opened from
        // intents are tagged as UniversalLink navigation.
        IntentChecker intentChecker = new IntentChecker(this,
                mNewsArticleProvider,
                mUserProfile,
                mNotificationsManager,
                tabId -> {
                    goToTab(tabId);
                    return null;
                },
                openSectionUrl -> {
                    openSectionUrl(openSectionUrl, NavigationSource.UniversalLink.INSTANCE);
                    return null;
                },
                remoteArticlePresenter,
                assetFileNameFromNotification -> {
                    openAssetWebViewFragment(assetFileNameFromNotification);
                    return null;
                });

        return intentChecker;
    }

    /**
     * Opens an issue (at a page) the way an intent naming it does.
     */
    private void openIssue(String issueGuid, String title, String productTag, int page) {
        // Puts the issue extras on an intent and runs it through a fresh checker instead of
        // starting an activity. The page is stored as a String, so page 3 becomes "3". Null title
        // and product tag are left out.
        Intent intent = new Intent(this, LibraryActivity.class);
        intent.putExtra("issue-guid", issueGuid);
        if (title != null) {
            intent.putExtra("issue-title", title);
        }
        if (productTag != null) {
            intent.putExtra("issue-product-tag", productTag);
        }
        intent.putExtra("issue-page", String.valueOf(page));
        newIntentChecker(mUserProfile.getAppConfig()).checkIntent(intent);
    }

    @Override
    public void onIssueSelected(CatalogEntry entry, View view) {
        // Catalog selections open at page 0 with the entry's name and product tag.
        openIssue(entry.getGuid(), entry.getName(), entry.getProductTag(), 0);
    }

    @Override
    public void onBookmarkSelected(String issueGuid, int page) {
        // Bookmarks carry only a guid and a page, so the title and product tag extras are omitted.
        openIssue(issueGuid, null, null, page);
    }

    @Override
    public void onSignIn(Uri uri) {
        if (mNavigationCoordinator != null) {
            // A given uri goes into the payload under the key "uri". Nothing happens while the
            // coordinator is null.
            HashMap<String, String> payload = new HashMap<>();
            if (uri != null) {
                payload.put("uri", uri.toString());
            }
            mNavigationCoordinator.showModalSignInView(payload);
        }
    }

    @Override
    public void showLogin() {
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalSignInView(new HashMap<>());
        }
    }

    @Override
    public void onSpringboardIssueSelected(String tabId) {
        goToTab(tabId);
    }

    @Override
    public void onSpringboardEditorialPickSelected(EditorialPick editorialPick) {
        // Picks without a URL are ignored. The returned action is discarded, and the callback
        // ignores whether the link was opened.
        String url = editorialPick.getUrl();
        if (url != null) {
            tryToOpenUniversalLink(url, NavigationSource.UniversalLink.INSTANCE, null, opened -> null);
        }
    }

    /**
     * Being static, it reaches the controller only through Provider's LibraryViewController
     * Single. The subscription disposes itself after the first result, whether a controller
     * arrived or an error did; a null controller is skipped.
     */
    public static void goToTab(String tabId) {
        final CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(Provider.INSTANCE.getLibraryViewController().getSingle().subscribe((controller, throwable) -> {
            if(controller != null) {
                controller.showTab(tabId);
            }
            disposable.dispose();
        }));
    }

    @Override
    public boolean isUniversalLink(String url) {
        // Returns false unless the config, the news config and the parser script all exist.
        if (mUserProfile.getAppConfig() == null) {
            return false;
        }
        if (mUserProfile.getAppConfig().newsConfig == null) {
            return false;
        }
        String config = mUserProfile.getAppConfig().newsConfig.getUniversalLinkParserJs();
        if (config == null) {
            return false;
        }
        // A fresh parser is built for each call and invalidated in finally, even if parse throws.
        UniversalLinkParser parser = new UniversalLinkParser(config);
        try {
            return parser.parse(url) != UniversalLinkParserResult.None.INSTANCE;
        } finally {
            parser.invalidate();
        }
    }

    @Override
    public SelectionItemAction tryToOpenUniversalLink(String url, NavigationSource source, NewsArticleIdentification fallbackIdentification, Function1 callback) {
        // Each early return first reports false through the callback, so the caller's callback
        // still gets an answer in those cases.
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            callback.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }
        NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            callback.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }
        String universalLinkParser = newsConfig.getUniversalLinkParserJs();
        if (universalLinkParser == null) {
            callback.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }
        NewsRemoteArticlePresenter remoteArticlePresenter = null;
        if (newsConfig.getRemoteArticlesConfig() != null) {
            remoteArticlePresenter = new NewsRemoteArticlePresenter(newsConfig.getRemoteArticlesConfig(), getLifecycleScope());
        }
        // Only the sign-in and register flows receive this fallback context, which is null when no
        // fallback identification is given.
        final ArticleContext fallbackContext = fallbackIdentification != null
                ? new ArticleContext(fallbackIdentification, source) : null;
        EditionBookmarkOpener editionBookmarkOpener = new EditionBookmarkOpener();
        // A new opener is built for each call and invalidated right after use. Its callbacks send
        // tabs, sections, sign-in, registration, the paywall, editions and asset pages back into
        // this activity or its coordinator.
        UniversalLinkOpener universalLinkOpener = new UniversalLinkOpener(
                universalLinkParser,
                this,
                mNewsArticleProvider,
                mUserProfile,
                (tabId) -> {
                    goToTab(tabId);
                    return null;
                },
                (openSectionUrl -> {
                    openSectionUrl(openSectionUrl, source);
                    return null;
                }),
                (payload) -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showModalSignInView(payload, fallbackContext);
                    }
                    return null;
                },
                (payload) -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showModalRegisterUserView(payload, fallbackContext);
                    }
                    return null;
                },
                (payload) -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showIapPaywallView(payload);
                    }
                    return null;
                },
                (locator) -> {
                    editionBookmarkOpener.openIssue(locator);
                    return null;
                },
                (assetFileNameFromUrl -> {
                    openAssetWebViewFragment(assetFileNameFromUrl);
                    return null;
                }),
                remoteArticlePresenter
        );
        UniversalLinkAction action = universalLinkOpener.tryToOpenUniversalLink(url, source, callback);
        universalLinkOpener.invalidate();
        // Maps opener results onto selection actions. For example, SIGN_IN becomes
        // NAVIGATION_HANDLED, while EDITION_PRESENTED becomes PRESENTED.
        switch (action) {
            case ARTICLE_PRESENTED:
            case EDITION_PRESENTED:
                return SelectionItemAction.PRESENTED;
            case SECTION_NAVIGATION:
            case SIGN_IN:
            case REGISTER_USER:
            case PURCHASE_FLOW:
                return SelectionItemAction.NAVIGATION_HANDLED;
            case NOT_HANDLED:
                return SelectionItemAction.NOT_HANDLED;
        }
        // Reached only when the action matches none of the listed cases.
        throw new IncompatibleClassChangeError();
    }

    private void openSectionUrl(UniversalLinkParserResult.SectionFrontUrl sectionFrontUrl, NavigationSource source) {
        // Ignores a null URL, a missing factory, or a factory that returns no opener.
        if (sectionFrontUrl == null) {
            return;
        }
        if (mNewsSectionOpenerFactory != null) {
            NewsSectionOpener sectionOpener = mNewsSectionOpenerFactory.newSectionOpener();
            if (sectionOpener != null) {
                sectionOpener.openSection(sectionFrontUrl, source);
            }
        }
    }

    private void openAssetWebViewFragment(String assetFileNameFromUrl) {
        // Presents the asset page as a fragment labelled "section asset". Nothing happens before
        // onCreate sets the presenter or after onDestroy clears it.
        if (mFragmentPresenter != null) {
            AssetWebViewFragment fragment = AssetWebViewFragment.Companion.create(assetFileNameFromUrl);
            mFragmentPresenter.presentFragment(fragment, "section asset");
        }
    }

    private void showInitialViewsFromNavigation() {
        // The privacy policy comes first, and the welcome view is considered only in its
        // completion callback. The coordinator is checked again there because onDestroy may have
        // set it to null in the meantime.
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded(() -> {
                if (mNavigationCoordinator != null) {
                    mNavigationCoordinator.showModalWelcomeViewIfNeeded(() -> null);
                }
                return null;
            });
        }
    }
}
