package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

/**
 * The requests the purchase-flow pages (paywall, sign-in, register) make by loading a callback
 * URL, `purchase-flow://ACTION?NAME=VALUE&...`: ACTION is return-to-front-page, close-view,
 * reset-meter, sign-in, register, subscribe or universal-link (its `url` parameter is the link).
 * The parameters go with the request ([Callback.params]); any other URL is [Callback.None].
 */
object PurchaseFlowWebViewCallbacks {
    const val SCHEME = "purchase-flow"

    sealed class Callback(val params: Map<String, String>) {
        class ReturnToFrontPage(params: Map<String, String>) : Callback(params)
        class CloseView(params: Map<String, String>) : Callback(params)
        class ResetMeter(params: Map<String, String>) : Callback(params)
        class SignIn(params: Map<String, String>) : Callback(params)
        class Register(params: Map<String, String>) : Callback(params)
        class Subscribe(params: Map<String, String>) : Callback(params)
        class UniversalLink(val url: String, params: Map<String, String>) : Callback(params)

        /** Not a callback: an ordinary link. */
        object None : Callback(emptyMap())
    }

    fun onCallback(url: String): Callback {
        val uri = Uri.parse(url)
        if (uri.scheme != SCHEME) return Callback.None
        val params = uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
        return when (uri.host) {
            "return-to-front-page" -> Callback.ReturnToFrontPage(params)
            "close-view" -> Callback.CloseView(params)
            "reset-meter" -> Callback.ResetMeter(params)
            "sign-in" -> Callback.SignIn(params)
            "register" -> Callback.Register(params)
            "subscribe" -> Callback.Subscribe(params)
            "universal-link" -> params["url"]?.let { Callback.UniversalLink(it, params - "url") } ?: Callback.None
            else -> Callback.None
        }
    }
}
