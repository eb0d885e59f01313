package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.login.LoginStateProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands a purchase-flow page its context: the meter's remaining free articles, the store's
 * products with their states and prices, the access information, the login state and whether a
 * restore is running. The page takes it in window.updatePaywallContext(context), if it defines
 * that function.
 */
object PaywallHtmlContext {
    fun updateContext(
        wrapper: MraidWebViewWrapper,
        remainingFreeArticles: Int,
        products: List<SimpleIapProduct>,
        accessInformation: String,
        loginStateProvider: LoginStateProvider?,
        isRestoring: Boolean,
        iapContext: PaywallIapContext?,
    ) {
        val productsJson = JSONArray()
        products.forEach { product ->
            val storeProduct = iapContext?.productForIdentifier(product.id)
            productsJson.put(
                JSONObject()
                    .put("id", product.id)
                    .put("state", product.state.name.lowercase())
                    .put("price", storeProduct?.price ?: JSONObject.NULL)
                    .put("title", storeProduct?.title ?: JSONObject.NULL)
            )
        }
        val context = JSONObject()
            .put("remainingFreeArticles", remainingFreeArticles)
            .put("products", productsJson)
            .put("access", accessInformation)
            .put("signedIn", loginStateProvider?.isLoggedIn ?: false)
            .put("username", loginStateProvider?.username ?: JSONObject.NULL)
            .put("restoring", isRestoring)
        wrapper.evaluateJavascript(
            "if (window.updatePaywallContext) { window.updatePaywallContext($context); }"
        )
    }
}
