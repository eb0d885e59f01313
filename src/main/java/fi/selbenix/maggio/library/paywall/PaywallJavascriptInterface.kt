package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * The purchase-flow pages' JavaScript bridge (window.RichieAndroidPaywallJSI). The page's calls
 * come on a background thread and are handed to [listener] on the main thread.
 */
class PaywallJavascriptInterface(private val listener: Listener) {

    interface Listener {
        fun onSignIn(email: String, userToken: String)
        fun onStartPurchase(productIdentifier: String)
        fun onRestorePurchases()
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun signIn(email: String, userToken: String) {
        mainHandler.post { listener.onSignIn(email, userToken) }
    }

    @JavascriptInterface
    fun startPurchase(productIdentifier: String) {
        mainHandler.post { listener.onStartPurchase(productIdentifier) }
    }

    @JavascriptInterface
    fun restorePurchases() {
        mainHandler.post { listener.onRestorePurchases() }
    }
}
