package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.standalone.R

/**
 * Tells the user that restoring purchases found subscriptions. A restore the user started is
 * always announced; an automatic one (the library's [AutomaticIapRestorer] at start) only once,
 * and only while that restorer is still restoring.
 */
class SubscriptionRestoreUiNotifier private constructor(
    private val restorer: AutomaticIapRestorer?,
    private val activity: Activity?,
) {
    constructor(restorer: AutomaticIapRestorer) : this(restorer, null)
    constructor(activity: Activity) : this(null, activity)

    private var automaticRestoreAnnounced = false

    fun notifyUserIfNeeded(purchases: InAppPurchaseDescriptions, isAutomaticRestore: Boolean) {
        if (purchases.subscriptions.isEmpty()) return
        if (isAutomaticRestore) {
            if (automaticRestoreAnnounced) return
            if (restorer != null && !restorer.restoringPaywallPurchasesAutomatically) return
            automaticRestoreAnnounced = true
        }
        val text = Provider.static.localeContext.getString(R.string.ui_subscription_restored)
        val activity = activity
        if (activity != null && !activity.isFinishing) {
            activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }
        } else {
            Provider.static.toastPoster.post(text, Toast.LENGTH_LONG)
        }
    }
}
