package fi.selbenix.maggio.library.billing

import android.app.Activity

/**
 * Makes an activity's purchase manager for the app config's products.
 */
class PurchaseManagerFactory(
    private val singleProductIdentifier: String? = null,
    private val bundleProductIdentifier: String? = null,
    private val subscriptionIds: Array<String>? = null,
) {
    fun create(activity: Activity, events: PurchaseManager.Events): PurchaseManager =
        PurchaseManager(activity, singleProductIdentifier, bundleProductIdentifier, subscriptionIds, events)
}
