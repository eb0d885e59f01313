/*
 * Consumes a purchase token through the in-app billing service on a background AsyncTask and
 * reports the outcome to a callback. The service call runs in doInBackground, and onPostExecute,
 * which runs on the main thread, passes true only for response code 0.
 */
package fi.selbenix.maggio.library.billing.operations

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask

import com.android.vending.billing.IInAppBillingService

import fi.selbenix.common.Log

/**
 * An operation that consumes an existing Google Play purchase.
 */
object ConsumePurchase {
    interface Result {
        fun onComplete(success: Boolean)
    }

    @JvmStatic
    fun consumePurchase(billingService: IInAppBillingService,
                        context: Context,
                        purchaseToken: String,
                        completion: Result) {
        // The anonymous task keeps references to the context, the service and the callback until
        // it finishes.
        @SuppressLint("StaticFieldLeak")
        val task = object : AsyncTask<Void, Void, Int>() {
            override fun doInBackground(vararg params: Void?): Int {
                val responseCode: Int
                try {
                    responseCode = billingService.consumePurchase(3, context.packageName, purchaseToken);
                } catch (e: Exception) {
                    Log.error(e)
                    // Any exception is logged and turned into -1, which is not 0, so a thrown call
                    // reports failure.
                    return -1
                }

                return responseCode
            }

            override fun onPostExecute(responseCode: Int?) {
                completion.onComplete(responseCode != null && responseCode == 0)

            }
        }

        // execute takes a vararg of Void, so a single null is passed because there are no real
        // parameters.
        val p = null as Void?
        @Suppress("DEPRECATION")
        task.execute(p)
    }
}
