/*
 * Holds the fields parsed from an entitlements response body. The companion's response method runs
 * the top-level parser and logs any exception, returning null instead, which the network gateway
 * reports as a parse failure.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log

import java.util.Date

data class EntitlementsWorkerResponse(
  val entitlements: AccessEntitlements,
  val expiryDate: Date?,
  val refreshedToken: String?,
  val jwt: String,
  val analytics: AnalyticsEntitlements?,
  val analyticsData: Map<*, *>?,
) {
  companion object {
    fun response(data: String): EntitlementsWorkerResponse? {
      var result: EntitlementsWorkerResponse? = null
      try {
        result = entitlementsWorkerResponse(data)
      } catch (e: Exception) {
        Log.error(e)
      }
      return result
    }
  }
}
