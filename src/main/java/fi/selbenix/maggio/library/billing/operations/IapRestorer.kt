/*
 * Restores in-app purchases through the PurchaseManager when the news paywall is enabled, and
 * otherwise shows a long toast with a localized restore error.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Context
import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.editions.internal.util.LocaleContext

class IapRestorer(
    private val isNewsPaywallEnabled: Boolean,
    private val purchaseManager: PurchaseManager?,
) {
    private val localeContext: LocaleContext = Provider.static.localeContext

    fun restorePurchases(activity: Activity) {
        if (isNewsPaywallEnabled) {
            // With a null purchaseManager nothing happens and no error is shown.
            purchaseManager?.restorePurchases()
        } else {
            showRestoreError(activity)
        }
    }

    private fun showRestoreError(context: Context) {
        // The message text comes from the LocaleContext, not from the activity's own resources.
        Toast.makeText(context, localeContext.getString(R.string.ui_detail_error_restore), Toast.LENGTH_LONG).show()
    }
}
