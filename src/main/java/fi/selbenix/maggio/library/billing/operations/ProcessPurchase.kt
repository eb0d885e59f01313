/*
 * Turns the result Intent of a purchase flow into one callback on a DistProcessPurchaseResult.
 * preCheckPurchaseResult maps the Intent's RESPONSE_CODE extra to a PurchasePreCheckResult.
 * processPurchaseForDist stops early on FAILED or CANCELED. Otherwise it rewraps the
 * INAPP_PURCHASE_DATA JSON and reports it only when the activity result is RESULT_OK.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Intent

import fi.selbenix.common.Log

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * An operation that processes the purchase result Intent
 */
object ProcessPurchase {
    @JvmStatic
    fun preCheckPurchaseResult(intent: Intent?): PurchasePreCheckResult {
        // A null Intent counts as failure and no extra is read.
        intent ?: return PurchasePreCheckResult.FAILED

        // A missing RESPONSE_CODE extra passes -100 to fromInt.
        val responseCode = intent.getIntExtra("RESPONSE_CODE", -100)
        return PurchasePreCheckResult.fromInt(responseCode)
    }

    @JvmStatic
    fun processPurchaseForDist(resultCode: Int, data: Intent, processPurchaseResult: DistProcessPurchaseResult) {
        val preCheckResult = preCheckPurchaseResult(data)

        when (preCheckResult) {
            PurchasePreCheckResult.FAILED -> {
                processPurchaseResult.purchaseProcessingFailed()
                return
            }

            PurchasePreCheckResult.CANCELED -> {
                processPurchaseResult.purchaseCanceled()
                return
            }

            // Only OK (or an item already owned) falls through to reading the purchase data below.
            PurchasePreCheckResult.OK, PurchasePreCheckResult.ITEM_ALREADY_OWNED -> Unit // Do nothing here.
        }


        val purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA")
        var dataForDist: String? = null
        try {
            if (purchaseData != null) {
                val jsonObject = JSONObject(purchaseData)
                val newArray = JSONArray()
                newArray.put(jsonObject)
                // For example, purchase data {"developerPayload":"p",...} becomes
                // {"p":[{"developerPayload":"p",...}]}, keyed by its own payload. A missing
                // developerPayload or malformed JSON throws JSONException, which leaves
                // dataForDist null.
                dataForDist = JSONObject().put(jsonObject.getString("developerPayload"), newArray).toString()
            }
        } catch (e: JSONException) {
            Log.error(e)
        }

        when {
            // Data is reported only together with RESULT_OK. RESULT_OK without parsed data, and
            // any other result code, both end in purchaseProcessingFailed.
            dataForDist != null && resultCode == Activity.RESULT_OK ->
                processPurchaseResult.purchaseProcessedForDist(dataForDist)
            resultCode == Activity.RESULT_OK -> {
                Log.warn("OK result, but no purchase data received.")
                processPurchaseResult.purchaseProcessingFailed()
            }
            else -> {
                Log.warn("Unknown result code: $resultCode")
                processPurchaseResult.purchaseProcessingFailed()
            }
        }
    }
}
