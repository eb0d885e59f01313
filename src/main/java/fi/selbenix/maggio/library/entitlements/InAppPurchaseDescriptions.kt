package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

/**
 * The user's store purchases: one-time products ([singles]) and [subscriptions].
 */
class InAppPurchaseDescriptions(
    val singles: List<InAppBillingPurchase>,
    val subscriptions: List<InAppBillingPurchase>,
) {
    fun isEmpty(): Boolean = singles.isEmpty() && subscriptions.isEmpty()

    /** The request body the entitlement services take: {"purchases": [...], "subscriptions": [...]}. */
    fun jsonRepresentation(): String =
        Gson().toJson(mapOf("purchases" to singles, "subscriptions" to subscriptions))
}
