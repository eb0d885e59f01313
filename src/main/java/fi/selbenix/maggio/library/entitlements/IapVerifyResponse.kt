/*
 * Holds the verified single purchases, the active subscriptions and the toks string. Its parse
 * entry point logs any exception from iapVerifyResponse and returns null, which the network
 * gateway turns into a rejection.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log

class IapVerifyResponse(val singles: List<SingleProduct>,
                        val subscriptions: List<SubscriptionProduct>,
                        val toks: String) {

    companion object {
        fun response(data: String,
                     iapDescriptions: InAppPurchaseDescriptions): IapVerifyResponse? {
            return try {
                iapVerifyResponse(data, iapDescriptions)
            } catch (e: Exception) {
                Log.error(e)

                null
            }
        }
    }
}
