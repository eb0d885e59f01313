package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/**
 * The outcome of fetching all of the user's store purchases.
 */
interface FetchAllPurchasesResult {
    fun fetchFailed()
    fun fetchedSuccessfully(entitlements: InAppPurchaseDescriptions)
}
