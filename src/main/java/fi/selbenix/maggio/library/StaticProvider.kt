package fi.selbenix.maggio.library

import android.content.SharedPreferences
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.ForegroundToastPoster

/**
 * The objects that live as long as the process, built once in LibraryApplication.onCreate before
 * any app config is known ([Provider.static]).
 */
class StaticProvider(
    val appInstallIdentifier: AppInstallIdentifier,
    val appLaunchLogForwarder: AppLaunchLogForwarder,
    val appdataNetworking: AppdataNetworking,
    val assetPackHtmlProvider: AssetPackHtmlProvider,
    val assetPackProvider: AssetPackProvider,
    val frontSectionChangeNotifier: FrontSectionChangeNotifier,
    val globalPreferences: SharedPreferences,
    val localeContext: LocaleContext,
    val localNewsFeedIdListManager: LocalNewsFeedIdListManager,
    /** The queue of the app's own (non-news) requests, e.g. those of the purchase flow pages. */
    val nativeRequestQueue: URLDownloadQueue,
    val notificationsManager: NotificationsManager,
    val pushNotificationConfigProvider: PushNotificationConfigProvider,
    val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    val screenTracker: ScreenTracker,
    val standaloneState: StandaloneState,
    val toastPoster: ForegroundToastPoster,
    val urlAsyncFactory: UrlAsyncFactory,
    val userProfile: UserProfile,
)
