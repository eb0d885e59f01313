/*
 * Coordinates push notifications once the user profile has emitted an app config. At that point it
 * forwards registration updates to a PushNotificationRegisterer and routes incoming message data
 * to the handler that the config provider creates. Messages arrive either as a launch Bundle or as
 * a Firebase RemoteMessage; both are reduced to a string map that goes through processData to
 * handleNotification. On Android 13 and later it can also ask once for the notification permission
 * and refresh the registration afterwards.
 */
package fi.selbenix.maggio.library.notifications

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.ArrayMap
import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.rxjava.Single

/**
 * The component responsible for managing push notifications workflows. It is used to intercept
 * incoming messages and to perform registrations.
 *
 * @param context A Context to be used for various purposes.
 * @param userProfile A UserProfile to use user data.
 * @param preferences A SharedPreferences to keep notification configuration.
 * @param pushNotificationConfigProvider A PushNotificationConfigProvider for retrieving
 * notifications configuration.
 * @param toastPoster A ForegroundToastPoster for displaying toasts.
 * @param notificationRequestHandler A NotificationRequestHandler for sending device registration
 * requests.
 * @param appInstallIdentifier An AppInstallIdentifier used for identifying the app installation.
 */
class NotificationsManager internal constructor(
    private val context: Context,
    private val userProfile: UserProfile,
    private val preferences: SharedPreferences,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
    private val toastPoster: ForegroundToastPoster,
    notificationRequestHandler: NotificationRequestHandler,
    appInstallIdentifier: AppInstallIdentifier,
) {
    private val registerer = PushNotificationRegisterer(
        context,
        userProfile,
        pushNotificationConfigProvider,
        preferences,
        notificationRequestHandler,
        appInstallIdentifier,
    )

    /**
     * Kept in memory only, so a new manager instance can ask again.
     */
    private var hasAskedForNotificationPermission = false

    /**
     * Do not call unless you know what you're doing.
     */
    fun updateRegistration() {
        // The registerer is touched only after the first app config emission, and each call
        // subscribes anew.
        appConfigIsAvailable.subscribeBy(
            onSuccess = {
                registerer.updateRegistrationIfNeeded()
            },
        )
    }

    fun processMessage(bundle: Bundle?) {
        appConfigIsAvailable.subscribeBy(
            onSuccess = {
                bundle?.let {
                    // task_id is copied first, then every configured data key. Keys missing from
                    // the bundle are skipped.
                    val data = ArrayMap<String, String>(0)
                    // With task_id "7" in the bundle and configured keys body and issue-page, of
                    // which only body is present, the map holds task_id and body. A null bundle
                    // builds nothing.
                    bundle.getString("task_id")?.let { data["task_id"] = it }
                    pushNotificationConfigProvider
                        .getPushNotificationDataKeys()
                        .forEach { key ->
                            bundle.getString(key)?.let { data[key] = it }
                        }
                    processData(data)
                }
            },
        )
    }

    fun processMessage(message: RemoteMessage) {
        // The notification payload, if any, becomes a toast; the data payload then follows the
        // same path as a Bundle message.
        appConfigIsAvailable.subscribeBy(
            onSuccess = {
                Log.info("Received push notification: $message")
                processNotification(message.notification)
                processData(message.data)
            },
        )
    }

    /**
     * Built fresh on each read. take(1) completes after the first config, singleOrError turns that
     * into a Single, and map drops the value so callers only learn that a config exists. An
     * observable that completes without emitting makes it fail.
     */
    private val appConfigIsAvailable: Single<Unit>
        get() = userProfile.appConfigObservable.take(1).singleOrError()
            .map { }

    private fun processData(messageData: Map<String, String>?) {
        if (messageData == null) {
            Log.warn("Wrong data in FCM message")
            return
        }
        // The stored token and task_id are read only to log warnings; the data is handled whether
        // or not they exist.
        val instanceIdStored = preferences.getString(
            "push_instance_token",
            null,
        )
        val notificationId = messageData["task_id"]
        if (instanceIdStored == null) {
            Log.warn("No token stored available.")
        }
        if (notificationId == null) {
            Log.warn("Notification id is missing from  message")
        }
        handleNotification(messageData)
    }

    private fun processNotification(notification: RemoteMessage.Notification?) {
        val config = pushNotificationConfigProvider.getPushNotificationConfig()

        // Without a config no toast is shown, even though the data part of the same message is
        // still handled.
        if (notification != null && config != null) {
            showNotificationToast(notification)
        }
    }

    private fun showNotificationToast(notification: RemoteMessage.Notification) {
        // Toasts are shown from the main thread, hence the post. A notification without a body
        // shows nothing.
        Handler(Looper.getMainLooper()).post {
            notification.body?.let { toastPoster.post(it, Toast.LENGTH_LONG) }
        }
    }

    private fun handleNotification(data: Map<String, String>) {
        // A new handler is created from the current config for every message. The channel id
        // string resource, small icon, LaunchActivity and default priority are passed so the
        // presenter can build the notification.
        pushNotificationConfigProvider.createPushNotificationDataHandler(context)
            .handleNotification(
                data,
                R.string.default_notification_channel_id,
                R.drawable.issue_download_notification_small_icon,
                LaunchActivity::class.java,
                NotificationCompat.PRIORITY_DEFAULT,
            )
    }

    fun checkNotificationFromBundle(bundle: Bundle?): Boolean {
        // A launch Bundle counts as a notification only when it carries a task_id string.
        return bundle?.getString("task_id") != null
    }

    fun requestNotificationPermissionIfNeeded(activity: AppCompatActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!AndroidVersionUtils.areNotificationsEnabled(activity) &&
                !hasAskedForNotificationPermission
            ) {
                // registerForActivityResult must run before the activity reaches STARTED, so this
                // should be called early in the activity's lifecycle. The result is ignored: the
                // registration is refreshed whether permission was granted or refused.
                val permissionLauncher =
                    activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                        updateRegistration()
                    }
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                hasAskedForNotificationPermission = true
            }
        }
    }
}
