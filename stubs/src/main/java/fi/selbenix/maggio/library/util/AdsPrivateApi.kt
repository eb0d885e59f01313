/*
 * Stand-in for the ads SDK's private API (the SDK is not served; see fi.selbenix.ads.AdManager):
 * the SDK's user token is a random identifier made once on the device and kept in its own
 * preferences, and its MRAID script is a small mraid.js over the stand-in MraidWebViewWrapper's
 * bridge (RichieAndroidJSI.messageReceived).
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking
import java.io.File
import java.util.UUID

object AdsPrivateApi {

    /** Told the ad SDK's user token (null when the SDK has none). */
    interface UserTokenCallback {
        fun onUserToken(token: String?)
    }

    private const val PREFERENCES = "ads_sdk_stand_in"
    private const val USER_TOKEN_KEY = "user_token"

    /** The SDK's networking for app data (the book library's downloads go through it). */
    @JvmStatic
    fun appdataNetworking(adManager: AdManager): AppdataNetworking = adManager.appdataNetworking

    /** Gives [callback] the device's ads user token, made on the first call. */
    @JvmStatic
    fun getUserToken(adManager: AdManager, callback: UserTokenCallback) {
        val preferences = adManager.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val token = synchronized(this) {
            preferences.getString(USER_TOKEN_KEY, null) ?: UUID.randomUUID().toString().also {
                preferences.edit().putString(USER_TOKEN_KEY, it).apply()
            }
        }
        callback.onUserToken(token)
    }

    /** The SDK's MRAID script file for pages shown in its web views, written on the first call. */
    @JvmStatic
    fun getMraidFile(adManager: AdManager): File? {
        val file = File(File(adManager.context.filesDir, "ads"), "mraid.js")
        synchronized(this) {
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.writeText(MRAID_SCRIPT)
            }
        }
        return file
    }

    private val MRAID_SCRIPT = """
        (function() {
          if (window.mraid) return;
          var listeners = {};
          var viewable = false;
          function send(action, options) {
            if (window.RichieAndroidJSI) {
              RichieAndroidJSI.messageReceived("", action, JSON.stringify(options || {}));
            }
          }
          function fire(name, args) {
            (listeners[name] || []).slice().forEach(function(l) { l.apply(null, args); });
          }
          window.mraid = {
            getVersion: function() { return "2.0"; },
            getState: function() { return "default"; },
            isViewable: function() { return viewable; },
            addEventListener: function(name, l) { (listeners[name] = listeners[name] || []).push(l); },
            removeEventListener: function(name, l) {
              listeners[name] = (listeners[name] || []).filter(function(x) { return x !== l; });
            },
            open: function(url) { send("open", {url: url}); },
            close: function() { send("close"); },
            createCalendarEvent: function(event) { send("createCalendarEvent", event); },
            fireViewableChangeEvent: function(v) { viewable = v; fire("viewableChange", [v]); }
          };
          setTimeout(function() { fire("ready", []); }, 0);
        })();
    """.trimIndent()
}
