/*
 * Keeps the in-app purchase details of the current subscription product in LibraryAnalytics
 * external attributes, in step with an IapVerifyEntitlementsProvider. At construction it registers
 * as that provider's access-information listener and syncs once straight away, then syncs again on
 * every successful update. A failed update leaves the last values in place. With a null provider
 * nothing is registered, set or removed.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import java.util.Date

internal class IapAnalyticsInjector
(
    val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider?,
) : IssueAccessInformationProvider.Listener {

    init {
        iapVerifyEntitlementsProvider?.addAccessInformationUpdatesListener(this)
        updateIapInformationInAnalytics()
    }

    private fun injectIapInformation(
        receipt: String?,
        purchaseToken: String?,
        orderIdentifier: String?,
        originalPurchaseDate: Date?
    ) {
        // The purchase date is stored as an RFC 3339 string, not as a Date.
        val originalPurchaseDateFormatted = DateFormatProvider.formatRFC3339(originalPurchaseDate)

        LibraryAnalytics.addExternalAttributes(
            attributes = mapOf(
                "Receipt" to receipt,
                "PurchaseToken" to purchaseToken,
                "OrderIdentifier" to orderIdentifier,
                "OriginalPurchaseDate" to originalPurchaseDateFormatted,
            ),
        )
    }

    private fun removeIapInformation() {
        // These keys match the ones set in injectIapInformation, so a removal clears every
        // purchase attribute that a sync can write.
        for (key in arrayListOf("Receipt", "PurchaseToken", "OrderIdentifier", "OriginalPurchaseDate")) {
            LibraryAnalytics.removeExternalAttribute(key)
        }
    }

    private fun updateIapInformationInAnalytics() {
        // A null provider stops here, before anything is added or removed.
        val provider = iapVerifyEntitlementsProvider ?: return
        // also hands back the product itself, so the elvis removal runs only when there is no
        // current subscription product.
        provider.currentSubscriptionProduct()?.also { subscriptionProduct ->
            injectIapInformation(
                receipt = subscriptionProduct.receipt,
                purchaseToken = subscriptionProduct.purchaseToken,
                orderIdentifier = subscriptionProduct.orderId,
                originalPurchaseDate = subscriptionProduct.originalPurchaseDate,
            )
        } ?: removeIapInformation()
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(provider: IssueAccessInformationProvider) {
        updateIapInformationInAnalytics()
    }

    override fun issueAccessInformationUpdateDidFailWithError(provider: IssueAccessInformationProvider, e: Exception) {
        // no-op
    }

}
