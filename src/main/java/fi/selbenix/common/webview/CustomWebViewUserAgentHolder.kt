package fi.selbenix.common.webview

import android.content.Context
import android.webkit.WebSettings
import fi.selbenix.common.Log

/**
 * The user agent the app's web views send: the system web view's own, followed by the app's name,
 * version and build ("… AppName/1.2.3 (2024100300)"). Null until configured.
 */
object CustomWebViewUserAgentHolder {
    @Volatile
    @JvmStatic
    var customWebViewUserAgent: String? = null
        private set

    fun configureCustomWebViewUserAgent(
        context: Context,
        buildNumber: String,
        appName: String,
        versionNumber: String,
    ) {
        val systemUserAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            // No web view package installed (or it is being updated).
            Log.warn("No default web view user agent: $e")
            System.getProperty("http.agent")
        }
        customWebViewUserAgent = listOfNotNull(systemUserAgent, "$appName/$versionNumber ($buildNumber)")
            .joinToString(" ")
    }
}
