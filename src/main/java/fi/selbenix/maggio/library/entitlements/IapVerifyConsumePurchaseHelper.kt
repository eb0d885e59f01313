/*
 * Consumes purchases through the billing connector, deferring requests until the service connects.
 * The init block binds immediately. Calls to consumePurchase made before onServiceConnected are
 * stored with their callbacks. They are replayed in order once the connected flag is set.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context

import fi.selbenix.maggio.library.billing.BillingServiceConnector

internal class IapVerifyConsumePurchaseHelper(private val context: Context){
  private val pendingConsumes = mutableListOf<Pair<String, (Boolean) -> Unit>>()
  private val billingServiceConnector: BillingServiceConnector
  private var connected = false

  init{
    billingServiceConnector = BillingServiceConnector(object: BillingServiceConnector.ServiceConnectionListener {
      override fun onServiceConnected() {
        // The flag is set before replaying, so each replayed call below reaches the connector
        // rather than being queued again.
        connected = true
        executePendingConsumes()
      }
    })
    billingServiceConnector.bind(context)
  }

  private fun executePendingConsumes(){
    for(consumeWithCallback in pendingConsumes){
      consumePurchase(consumeWithCallback.first, consumeWithCallback.second)
    }
    // The list is cleared only after every stored request has been issued; a request is never sent
    // twice.
    pendingConsumes.clear()
  }

  fun consumePurchase(purchaseToken: String, result: (Boolean) -> Unit){
    if(connected){
      billingServiceConnector.consumePurchase(context, purchaseToken) { success -> result(success) }
    }else{
      pendingConsumes.add(Pair(purchaseToken, result))
    }
  }
}
