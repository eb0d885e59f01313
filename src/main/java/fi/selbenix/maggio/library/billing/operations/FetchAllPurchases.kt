/*
 * Queries the billing client for both one-time and subscription purchases, acknowledges any that
 * are not yet acknowledged, and reports the combined outcome to a FetchAllPurchasesResult on the
 * UI executor. Each product type goes through the same chain: a query wrapped in a Single, then a
 * response handler that parses each purchase's JSON into InAppBillingPurchase. When unacknowledged
 * purchases turn up, that chain runs one acknowledge-then-requery round. Both type queries must
 * succeed before the two lists are packed into InAppPurchaseDescriptions.
 */
@file:JvmName("FetchAllPurchases")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.schedulers.Schedulers

fun fetchAllPurchases(billingClient: BillingClient, fetchAllPurchasesResult: FetchAllPurchasesResult) {
    val gson = Gson()

    val inAppPurchases = fetchPurchases(billingClient, BillingClient.SkuType.INAPP, gson)

    val subsPurchases = fetchPurchases(billingClient, BillingClient.SkuType.SUBS, gson)

    // The two lists are combined before observeOn, so only the callbacks run on the UI executor; a
    // failure of either query leads to fetchFailed.
    Single.zip(inAppPurchases, subsPurchases, { inAppPurchases, subsPurchases ->
        fetchAllPurchasesDescriptions(inAppPurchases, subsPurchases)
    }).observeOn(Schedulers.from(ExecutorPool.uiExecutor)).subscribeBy(
        onSuccess = { descriptions -> fetchAllPurchasesSucceeded(fetchAllPurchasesResult, descriptions) },
        onError = { throwable -> fetchAllPurchasesFailed(fetchAllPurchasesResult, throwable) }
    )
}

private fun fetchAllPurchasesDescriptions(
    inAppPurchases: List<InAppBillingPurchase>,
    subscriptionPurchases: List<InAppBillingPurchase>
): InAppPurchaseDescriptions {
    return InAppPurchaseDescriptions(inAppPurchases, subscriptionPurchases)
}

/**
 * The throwable is not passed on, so the callback learns only that the fetch failed.
 */
private fun fetchAllPurchasesFailed(fetchAllPurchasesResult: FetchAllPurchasesResult, throwable: Throwable) {
    fetchAllPurchasesResult.fetchFailed()
}

private fun fetchAllPurchasesSucceeded(
    fetchAllPurchasesResult: FetchAllPurchasesResult,
    descriptions: InAppPurchaseDescriptions
) {
    fetchAllPurchasesResult.fetchedSuccessfully(descriptions)
}


/**
 * tryAcknowledge defaults to true for the first query. The requery after acknowledging passes
 * false, which limits each product type to one acknowledge round.
 */
private fun fetchPurchases(
    client: BillingClient,
    skuType: String,
    gson: Gson,
    tryAcknowledge: Boolean = true
): Single<List<InAppBillingPurchase>> {
    return Single.create { emitter ->
        fetchPurchasesEmitter(client, skuType, tryAcknowledge, gson, emitter)
    }
}

private fun fetchPurchasesEmitter(
    client: BillingClient,
    skuType: String?,
    tryAcknowledge: Boolean,
    gson: Gson,
    emitter: SingleEmitter<List<InAppBillingPurchase>>
) {
    val queryParams = QueryPurchasesParams.newBuilder().setProductType(skuType!!)
    client.queryPurchasesAsync(queryParams.build()) { result, purchases ->
        fetchPurchasesResponse(emitter, skuType, tryAcknowledge, client, gson, result, purchases)
    }
}

private fun fetchPurchasesResponse(
    emitter: SingleEmitter<List<InAppBillingPurchase>>,
    skuType: String,
    tryAcknowledge: Boolean,
    client: BillingClient,
    gson: Gson,
    billingResult: BillingResult,
    purchases: List<Purchase>
) {
    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
        emitter.onErrorIfNotDisposed(Exception("Could not get purchases for type: $skuType"))
    } else {
        val validProducts = mutableListOf<InAppBillingPurchase>()
        val unacknowledgedPurchases = mutableListOf<Purchase>()

        for (purchase in purchases) {
            val extendedPurchase = gson.fromJson(purchase.originalJson, InAppBillingPurchase::class.java)
            // Example: acknowledged purchased A, acknowledged pending B and unacknowledged C give
            // validProducts [A] and unacknowledgedPurchases [C]. Because C exists, [A] is thrown
            // away and the result comes from the requery instead.
            if (!purchase.isAcknowledged) {
                unacknowledgedPurchases.add(purchase)
            } else if (extendedPurchase.purchaseState != Purchase.PurchaseState.PENDING) {
                validProducts.add(extendedPurchase)
            }
        }
        if (unacknowledgedPurchases.isNotEmpty()) {
            // On the requery, a purchase that is still unacknowledged after the acknowledge round
            // fails this type's Single instead of starting another round.
            if (!tryAcknowledge) {
                emitter.onErrorIfNotDisposed(Exception("acknowledging purchases failed"))
            } else {
                // The requery's list or error is forwarded unchanged to this emitter.
                acknowledgePurchasesAndReFetch(client, skuType, gson, unacknowledgedPurchases).subscribeBy(
                    onError = emitter::onErrorIfNotDisposed,
                    onSuccess = emitter::onSuccessIfNotDisposed
                )
            }
        } else {
            emitter.onSuccessIfNotDisposed(validProducts)
        }
    }
}

private fun acknowledgePurchasesAndReFetch(
    client: BillingClient,
    skuType: String,
    gson: Gson,
    unacknowledgedPurchases: List<Purchase>
): Single<List<InAppBillingPurchase>> {
    // The requery starts only after the acknowledgements succeed, so the returned list reflects
    // the updated acknowledgement state.
    return acknowledgePurchases(client, unacknowledgedPurchases).flatMap {
        fetchPurchases(client, skuType, gson, tryAcknowledge = false)
    }
}
