package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.billing.PurchaseManager

/**
 * Restores the store's purchases of the paywall once, when the library screen opens, without the
 * user asking for it. [restoringPaywallPurchasesAutomatically] is true from that start until the
 * purchase manager's purchases have been fetched (a restore seen meanwhile is the automatic one).
 */
class AutomaticIapRestorer {
    var restoringPaywallPurchasesAutomatically: Boolean = false
        private set

    private var restored = false

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        if (restored) return
        restored = true
        restoringPaywallPurchasesAutomatically = true
        purchaseManager.restorePurchases()
        // The restore's outcome reaches the purchase manager's events; this fetch only tells when
        // the store has answered, so that later restores count as the user's.
        purchaseManager.fetchAllPurchases(object : FetchAllPurchasesResult {
            override fun fetchFailed() {
                restoringPaywallPurchasesAutomatically = false
            }

            override fun fetchedSuccessfully(entitlements: fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions) {
                restoringPaywallPurchasesAutomatically = false
            }
        })
    }
}
