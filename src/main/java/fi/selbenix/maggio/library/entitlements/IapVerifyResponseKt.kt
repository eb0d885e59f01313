/*
 * Parses the verification JSON into an IapVerifyResponse. The root must hold a receipts object and
 * a toks string. Inside receipts, product_receipts feeds parseSingles and subscription_receipts
 * feeds parseSubscriptions, and each yields an empty list when its array is absent. A missing
 * required field throws, and the caller's wrapper catches it.
 */
@file:JvmName("IapVerifyResponseKt")

package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.DateFormatProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun iapVerifyResponse(response: String,
                      iapDescriptions: InAppPurchaseDescriptions): IapVerifyResponse {
    val rootObject = JSONObject(response)
    val receiptsObject = rootObject.getJSONObject("receipts")

    return IapVerifyResponse(
            parseSingles(receiptsObject.optJSONArray("product_receipts")),
            parseSubscriptions(receiptsObject.optJSONArray("subscription_receipts"),
                    iapDescriptions),
            rootObject.getString("toks"))
}

@Throws(JSONException::class)
fun parseSingles(receipts: JSONArray?): List<SingleProduct> =
        receipts?.let { array ->
            val singles = mutableListOf<SingleProduct>()

            // For an empty array, length() - 1 is -1, so the range 0..-1 is empty and the loop
            // does not run.
            for (i in 0..(array.length() - 1)) {
                array.getJSONObject(i).let { receiptResult ->
                    val receipt = receiptResult.getJSONObject("receipt")

                    // A receipt counts only when its result has no error key or an explicit JSON
                    // null there. The receipt object is read first, so an entry without one throws
                    // even if it would have been skipped.
                    if (receiptResult.getJSONObject("result").isNull("error")) {
                        singles += with(receipt) {
                            SingleProduct(
                                    productId = getString("productId"))
                        }
                    }
                }
            }

            singles
        } ?: listOf()

/**
 * Serializes with Gson the first subscription description whose productId matches, or returns an
 * empty string when none matches.
 */
fun receiptForPurchase(productId: String,
                       iapDescriptions: InAppPurchaseDescriptions,
                       gson: Gson): String =
        iapDescriptions.subscriptions.find {
            it.productId == productId
        }?.let { purchase ->
            gson.toJson(purchase)
        } ?: ""

@Throws(JSONException::class)
fun parseSubscriptions(subscriptions: JSONArray?,
                       iapDescriptions: InAppPurchaseDescriptions): List<SubscriptionProduct> =
        subscriptions?.let { array ->
            val subs = mutableListOf<SubscriptionProduct>()
            // One Gson instance is shared by every receiptForPurchase call in this loop.
            val gson = Gson()

            for (i in 0..(array.length() - 1)) {
                // Every field must be present and all three RFC 3339 dates must parse; a null
                // parse result trips the !! and aborts the whole response.
                array.getJSONObject(i).let { subInfo ->
                    with(SubscriptionProduct(
                            productId = subInfo.getString("product_id"),
                            start = DateFormatProvider.parseRFC3339(subInfo.getString("latest_purchase_date"))!!,
                            end = DateFormatProvider.parseRFC3339(subInfo.getString("expiration_date"))!!,
                            purchaseToken = subInfo.getString("purchase_token"),
                            orderId = subInfo.getString("order_id"),
                            receipt = receiptForPurchase(
                                    subInfo.getString("product_id"),
                                    iapDescriptions,
                                    gson),
                            originalPurchaseDate = DateFormatProvider.parseRFC3339(subInfo.getString("purchase_date"))!!)) {
                        // Only subscriptions whose hasExpired is false are kept, so an expired
                        // receipt silently drops out of the result.
                        if (!hasExpired) {
                            subs += this
                        }
                    }
                }
            }

            subs
        } ?: listOf()
