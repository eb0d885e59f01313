package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers the device's push token with the app's push registration endpoint while the user lets
 * the app post notifications, and deregisters it once they are turned off. A request is sent only
 * when what would be sent differs from the last one (a new token, app id or topics, or a change of
 * the setting).
 */
internal class PushNotificationRegisterer(
    private val context: Context,
    private val userProfile: UserProfile,
    private val configProvider: PushNotificationConfigProvider,
    private val preferences: SharedPreferences,
    private val requestHandler: NotificationRequestHandler,
    private val appInstallIdentifier: AppInstallIdentifier,
) {
    fun updateRegistrationIfNeeded() {
        val token = preferences.getString(FirebaseTokenUpdateListener.KEY_TOKEN, null)
        if (token == null) {
            Log.debug("No push token yet, registration not updated")
            return
        }
        val body = requestBody(token)
        val enabled = AndroidVersionUtils.areNotificationsEnabled(context)
        val state = (if (enabled) RequestType.REGISTER else RequestType.DEREGISTER).name + " " + body
        val lastState = preferences.getString(KEY_LAST_REQUEST, null)
        if (state == lastState) return
        // Nothing was ever registered: nothing to deregister.
        if (!enabled && lastState == null) return

        if (enabled) {
            requestHandler.registerToken(body)
        } else {
            requestHandler.deregisterToken(body)
        }
        preferences.edit().putString(KEY_LAST_REQUEST, state).apply()
    }

    private fun requestBody(token: String): JSONObject {
        val config = configProvider.getPushNotificationConfig()
        return JSONObject().apply {
            put("token", token)
            put("platform", "android")
            put("app_id", config?.appId ?: context.packageName)
            put("app_install_id", appInstallIdentifier.identifier)
            put("topics", JSONArray(config?.topics.orEmpty().filter { it.autoEnable }.map { it.id }))
        }
    }

    private companion object {
        const val KEY_LAST_REQUEST = "push_registration_last_request"
    }
}
