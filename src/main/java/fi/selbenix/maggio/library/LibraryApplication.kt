/*
 * Wires up the app's shared services once per process, then, each time the app comes to the
 * foreground, syncs the app config and creates, keeps or replaces the running StandaloneApp.
 * onCreate builds the long-lived objects into Provider.static, along with the AppConfigUpdater and
 * crash reporting. If SD card storage is chosen but unavailable, it flags the state so foreground
 * syncs are skipped. The foreground sync retries with a growing delay until a stored config
 * exists, then decides from the result whether to keep the current instance. The Cronet engine and
 * Picasso are created lazily and only once, so recreated instances share them. The single
 * standaloneState object is handed to StaticProvider and to every StandaloneApp, and it receives
 * each launch transition.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.text.TextUtils
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Assertions
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.PicassoProvider
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle
import java.io.File
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import org.chromium.net.CronetEngine

class LibraryApplication : Application(), ApplicationLifecycle.Callbacks {

    private val standaloneState = StandaloneState()
    private lateinit var applicationLifecycle: ApplicationLifecycle
    private lateinit var appConfigUpdater: AppConfigUpdater
    /**
     * Stays null until the first successful sync creates an instance; after that it is replaced
     * only when a config update requests a restart.
     */
    private var appInstance: StandaloneApp? = null
    private lateinit var userProfile: UserProfile
    private lateinit var notificationRequestHandler: NotificationRequestHandler
    private val launchLogListener = AppLaunchLogForwarder()
    /**
     * Lets a relaunch skip starting LaunchActivity when one is already active.
     */
    private val launchActivityTracker = ActivityLifecycleTracker(LaunchActivity::class.java, this)
    /**
     * Set only in onCreate and never cleared here, so a missing SD card disables config syncs for
     * the whole process.
     */
    private var ignoreAppConfig = false
    /**
     * Checked and set before the suspending update runs, so a second foreground launch that
     * arrives while the first is suspended returns early.
     */
    private var appConfigSyncInProgress = false

    /**
     * Config updates are held back while TemporaryObjectHolder has a value under this key.
     */
    private fun canUpdateAppConfig(): Boolean = !TemporaryObjectHolder.hasValue("Oauth2LoginInProgress")

    override fun onCreate() {
        super.onCreate()

        // In the helper process that ProcessPhoenix uses to restart the app, nothing is set up. In
        // that case the lateinit fields stay unassigned.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return
        }

        // Must be assigned before setUpBaseConfigurations, because ForegroundToastPoster is given
        // this instance there.
        applicationLifecycle = ApplicationLifecycle(this)
        setUpBaseConfigurations(this)
        // Reads Provider.static, so it depends on setUpBaseConfigurations having assigned it on
        // the line above.
        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(Provider.static.userProfile.storageLocation, this)) {
            ignoreAppConfig = true
            standaloneState.setSdCardMissing()
        }
    }

    private fun setUpBaseConfigurations(application: Application) {
        RxJavaUtils.setUndeliverableExceptionHandler()
        // The promises of the editions and news caches call back on the UI thread through it.
        KovenantInitializer.configureKovenant()
        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))
        userProfile = UserProfile.newInstance(application)
        val legacyPreferences = AndroidVersionUtils.legacyPreferences(application)

        val appdataNetworking = AppdataNetworkingImpl(application)
        val urlAsyncFactory = UrlAsyncFactory(appdataNetworking)
        val pushNotificationConfigProvider = PushNotificationConfigProvider(userProfile)
        val toastPoster = ForegroundToastPoster(application, applicationLifecycle)
        notificationRequestHandler = NotificationRequestHandler(appdataNetworking, pushNotificationConfigProvider)
        val appInstallIdentifier = AppInstallIdentifier(legacyPreferences)
        val assetPackSource = AssetPackSource()
        // The lambda yields the MRAID file only when an ad manager is present; otherwise it yields
        // null.
        val assetPackHtmlProvider = AssetPackHtmlProvider(assetPackSource) {
            Provider.adManager.get()?.let { AdsPrivateApi.getMraidFile(it) }
        }
        val assetPackProvider = AssetPackProvider(assetPackSource)
        // Assigned once here; onCreate and createAppInstance later read these shared objects back
        // from Provider.static instead of holding their own references.
        Provider.static = StaticProvider(
            appInstallIdentifier = appInstallIdentifier,
            appLaunchLogForwarder = launchLogListener,
            appdataNetworking = appdataNetworking,
            assetPackHtmlProvider = assetPackHtmlProvider,
            assetPackProvider = assetPackProvider,
            frontSectionChangeNotifier = FrontSectionChangeNotifier().also { FrontSectionChangeNotifierHolder.frontSectionChangeNotifier = it },
            globalPreferences = legacyPreferences,
            localeContext = LocaleContextHolder.configure(application, getPreferredLocale(application)),
            localNewsFeedIdListManager = LocalNewsFeedIdListManager(legacyPreferences),
            nativeRequestQueue = URLDownloadQueue(name = "Native request queue", context = application),
            notificationsManager = NotificationsManager(
                application,
                userProfile,
                legacyPreferences,
                pushNotificationConfigProvider,
                toastPoster,
                notificationRequestHandler,
                appInstallIdentifier
            ),
            pushNotificationConfigProvider = pushNotificationConfigProvider,
            remoteDataUpdateCoordinator = RemoteDataUpdateCoordinator(),
            screenTracker = ScreenTracker(),
            standaloneState = standaloneState,
            toastPoster = toastPoster,
            urlAsyncFactory = urlAsyncFactory,
            userProfile = userProfile
        )

        appConfigUpdater = AppConfigUpdater(
            application,
            application.packageName,
            userProfile = userProfile,
            distributionServiceEndpoint = application.getString(R.string.m_distribution_service_endpoint),
            urlAsyncFactory = urlAsyncFactory,
            assetPackDownloader = AssetPackDownloader(
                context = this,
                fetch = Fetch(application.filesDir, File(application.filesDir, "fetch-temp"), appdataNetworking),
                assetPackSource = assetPackSource
            )
        )

        // Dark mode is forced off unless the resource flag explicitly allows it.
        if (!application.resources.getBoolean(R.bool.m_allow_dark_mode)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        val applicationInfo = application.applicationInfo
        // The debuggable bit is tested with a bitwise and, so a debuggable build or an alpha build
        // turns on WebView remote debugging.
        val isDebuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (isDebuggable || AlphaBuildSettings.isAlphaBuild) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // The storage location lambda is invoked immediately inside setUpCrashReporting, so the
        // value is captured at startup.
        setUpCrashReporting(application) { userProfile.storageLocation }
        IssueRenderingLifecycle.loadNativeLibraries()

        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)

        LibraryDeployment.setAssertDebugMode()
    }

    private fun setUpCrashReporting(
        application: Application,
        storageLocation: () -> StorageOption
    ) {
        Librarian.setUpCrashReportSystem(
            application = application,
            storageOption = storageLocation()
        )

        // Every assertion failure is reported with the same generic message and no throwable
        // attached.
        Assertions.setAssertionCallback {
            Librarian.reportError(
                errorMessage = "Assertion failure",
                throwable = null
            )
        }

        setRemoteReportingConfig()
    }

    private fun setRemoteReportingConfig() {
        // Falls back to an empty list when there is no config yet. It is called again after each
        // sync, so a newly fetched config takes effect.
        Librarian.setRemoteReportingConfig(userProfile.appConfig?.remoteReporting ?: listOf())
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Clears the Picasso memory cache at every trim level, through the instance emitted by
        // Provider.picasso.single.
        Provider.picasso.single.subscribeBy { it.cache.clear() }
    }

    override fun onAppToForeground() {
        launchWithOuterScope(Scopes.main) {
            // With storage missing, no sync runs, so this path never creates an app instance.
            if (ignoreAppConfig) {
                return@launchWithOuterScope
            }

            // A sync still running from an earlier foreground completes the work for this one too.
            if (appConfigSyncInProgress) {
                return@launchWithOuterScope
            }

            appConfigSyncInProgress = true
            // The finally block clears the flag even when the update throws or the coroutine is
            // cancelled, so later foregrounds can sync again.
            try {
                updateAppConfigAndRestartAppIfNeeded()
            } finally {
                appConfigSyncInProgress = false
            }

            // Runs after the sync, so a freshly created instance also receives this foreground
            // call.
            appInstance?.onAppToForeground()
        }
    }

    override fun onAppToBackground() {
        appInstance?.onAppToBackground()
        // Moving to the background marks the state as waiting again, matching the sync the next
        // foreground will start.
        standaloneState.setWaitingForAppconfig()
    }

    private suspend fun updateAppConfigAndRestartAppIfNeeded() {
        standaloneState.setWaitingForAppconfig()

        // When an update is blocked, the already stored config is reused and reported as not
        // updated, so no restart can follow.
        val updateResult = if (!canUpdateAppConfig()) {
            Log.debug {
                "Skipping appconfig update due to something preventing it."
            }
            AppConfigResult.NotUpdated(userProfile.appConfig!!)
        } else {
            Log.debug {
                "Updating appconfig and asset pack."
            }
            updateAppConfig()
        }

        // The sync step is logged as completed whether or not anything changed.
        launchLogListener.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)

        notificationRequestHandler.sendDeferredRequests()
        setRemoteReportingConfig()

        // A restart needs both an actual update and the new config's restart flag. For example,
        // Updated with the flag false keeps the existing instance.
        val shouldRecreateApp = updateResult is AppConfigResult.Updated && userProfile.appConfig?.enableAppconfigChangeRestart == true

        val app = appInstance
        // With an instance present and no restart needed, the state is only marked ready and the
        // method returns. Every other case falls through to creating an instance.
        if (app != null && !shouldRecreateApp) {
            Log.debug {
                "Appconfig not updated. Keeping existing instance."
            }
            standaloneState.onAppReadyToLaunch()
            return
        }

        Log.debug {
            "App instance does not exist or appconfig updated. Creating new instance."
        }

        // In a restart, the state is reset and LaunchActivity is brought up if it is not already
        // active. Without an existing instance, this is the first launch and only the creation
        // below runs.
        if (app != null && shouldRecreateApp) {
            Log.debug {
                "Appconfig updated with an existing instance. Relaunching app."
            }

            standaloneState.reset()
            if (!launchActivityTracker.isActive()) {
                startLaunchActivity(this)
            }
        }

        createAppInstance(updateResult)
    }

    private suspend fun updateAppConfig(): AppConfigResult {
        // Returns only once userProfile.appConfig is non-null. With no stored config, it keeps
        // retrying indefinitely and reports an initialization failure on every failed attempt.
        var retryDelayMs = 2000L
        while (true) {
            when (val updaterResult = appConfigUpdater.updateAppConfigAndAssetPack()) {
                is AppConfigUpdater.Result.Updated -> {
                    val appConfig = userProfile.appConfig
                    if (appConfig != null) {
                        return AppConfigResult.Updated(appConfig)
                    }
                }
                is AppConfigUpdater.Result.Failed -> {
                    val appConfig = userProfile.appConfig
                    if (appConfig != null) {
                        return AppConfigResult.NotUpdated(appConfig)
                    } else {
                        // A 404 gets its own launch error code; any other failure gets the generic
                        // app config code.
                        if (updaterResult.httpStatusCode == 404) {
                            standaloneState.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
                        } else {
                            standaloneState.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
                        }
                    }
                }
                is AppConfigUpdater.Result.NotUpdated -> {
                    val appConfig = userProfile.appConfig
                    if (appConfig != null) {
                        return AppConfigResult.NotUpdated(appConfig)
                    }
                }
            }
            // The delay sequence runs 2000, 2200, 2420, 2662 ms and so on, until it is capped at
            // 20000 ms.
            Log.debug { "Waiting for $retryDelayMs milliseconds before trying again." }
            delay(retryDelayMs)
            retryDelayMs = makeRetryDelay(retryDelayMs)
        }
    }

    // Grows the delay by 10%, keeping it between 2 and 20 seconds.
    private fun makeRetryDelay(retryDelayMs: Long): Long {
        // Inputs below 2000 are first raised to 2000, so 500 becomes 2200. At the top end, 19000
        // grows to 20900 and is then cut to 20000.
        val baseDelayMs = retryDelayMs.coerceAtLeast(2000L)
        return (baseDelayMs + (baseDelayMs * 0.1).toLong()).coerceAtMost(20000L)
    }

    private suspend fun configureCronetEngine(): CronetEngine {
        // The engine is created once per process and reused by every later instance.
        return if (Provider.sharedCronetEngine.isSet()) {
            Provider.sharedCronetEngine.value()
        } else {
            // The engine is built on the filesystem coroutine context. Its disk cache holds 1000
            // MiB, which is 1,048,576,000 bytes, in the news-cache directory.
            val cronetEngine = withOuterScopeContext(CoroutineContexts.fs) {
                CronetFactory.create(
                    context = this@LibraryApplication,
                    allowDebugCertificates = false,
                    cacheConfig = CronetFactory.CacheConfig(
                        cacheDir = File(cacheDir, "news-cache"),
                        cacheSize = 1000L * 1024 * 1024
                    )
                )
            }
            Provider.sharedCronetEngine.set(cronetEngine)
            cronetEngine
        }
    }

    private suspend fun configurePicasso(cronetEngine: CronetEngine) {
        // Only the first call configures Picasso, so it stays bound to the first Cronet engine.
        if (Provider.picasso.get() == null) {
            val picasso = PicassoProvider.configure(this, cronetEngine)
            Provider.picasso.set(picasso)
        }
    }

    private suspend fun createAppInstance(result: AppConfigResult) {
        // The previous instance is invalidated before the new one is built. Until the assignment
        // below, appInstance still points to that invalidated instance.
        appInstance?.invalidate()
        val cronetEngine = configureCronetEngine()
        configurePicasso(cronetEngine)
        val app = StandaloneApp(
            application = this,
            applicationLifecycle = applicationLifecycle,
            appConfig = result.appConfig,
            scope = MainScope(),
            userProfile = userProfile,
            notificationsManager = Provider.static.notificationsManager,
            sharedPreferences = Provider.static.globalPreferences,
            appdataNetworking = Provider.static.appdataNetworking,
            urlAsyncFactory = Provider.static.urlAsyncFactory,
            toastPoster = Provider.static.toastPoster,
            appInstallIdentifier = Provider.static.appInstallIdentifier,
            localeContext = Provider.static.localeContext,
            remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator,
            screenTracker = Provider.static.screenTracker,
            cronetEngine = cronetEngine,
            launchLogListener = launchLogListener,
            appState = standaloneState,
            assetPackProvider = Provider.static.assetPackProvider
        ).also {
            // The state gets the new instance before init runs, so it is in place while the
            // instance initializes.
            standaloneState.update(it)
        }
        app.init()
        appInstance = app
    }

    private fun getPreferredLocale(context: Context): Locale? {
        val preferredLocale = context.getString(R.string.m_config_preferred_locale)
        // An empty configured value means no locale override.
        if (TextUtils.isEmpty(preferredLocale)) {
            Log.debug("No preferred locale found, skipping override.")
            return null
        }

        val acceptedLocales = context.resources.getStringArray(R.array.m_config_accepted_locales)
        // The value must exactly match an entry in the accepted list, or it is ignored.
        if (!acceptedLocales.contains(preferredLocale)) {
            Log.warn("Locale '$preferredLocale' not found in accepted locales, skipping override.")
            return null
        }

        Log.debug("Setting locale: $preferredLocale")

        // The whole string is used as the language argument. setDefault changes the default locale
        // for the entire process.
        val preferredJavaLocale = Locale(preferredLocale)
        Locale.setDefault(preferredJavaLocale)
        return preferredJavaLocale
    }
}
