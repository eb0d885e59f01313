/*
 * Wraps the billing client's callback-based acknowledge call in a Single that succeeds with the
 * BillingResult only on an OK response code and fails otherwise. The list variant builds one such
 * Single per purchase and zips them into one Unit result.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter

fun acknowledgePurchase(billingClient: BillingClient, purchase: Purchase): Single<BillingResult> {
    return Single.create { emitter ->
        acknowledgePurchaseEmitter(purchase, billingClient, emitter)
    }
}

fun acknowledgePurchases(billingClient: BillingClient, purchases: List<Purchase>): Single<Unit> {
    val acknowledgeSingles = purchases.map { purchase ->
        acknowledgePurchase(billingClient, purchase)
    }

    // The zipper ignores each individual BillingResult, so callers learn only that the
    // acknowledgements completed.
    return Single.zip(acknowledgeSingles) { Unit }
}

private fun acknowledgePurchaseEmitter(purchase: Purchase, client: BillingClient, emitter: SingleEmitter<BillingResult>) {
    val purchaseToken = purchase.purchaseToken

    val builder = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken)
    client.acknowledgePurchase(builder.build()) { result -> acknowledgePurchaseResponse(emitter, result) }
}

private fun acknowledgePurchaseResponse(emitter: SingleEmitter<BillingResult>, result: BillingResult) {
    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
        emitter.onSuccessIfNotDisposed(result)
    } else {
        // Only the numeric response code is kept in the exception; the BillingResult's other
        // details are dropped.
        emitter.onErrorIfNotDisposed(Exception("response code: ${result.responseCode}"))
    }
}
