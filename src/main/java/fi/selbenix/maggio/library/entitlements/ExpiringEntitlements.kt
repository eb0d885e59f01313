/*
 * Converts a worker response into entitlements with a guaranteed expiry date. A missing expiry
 * falls back to days(1) past the moment of conversion, and hasExpired compares that date with the
 * current time on each read.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.util.days

import java.util.Date

data class ExpiringEntitlements(
  val entitlements: AccessEntitlements,
  val expiryDate: Date,
  val jwt: String?,
  val analytics: AnalyticsEntitlements?,
  val analyticsData: Map<*, *>?,
) {
  companion object {
    fun fromResponse(response: EntitlementsWorkerResponse): ExpiringEntitlements {
      val expiryDate = response.expiryDate ?: Date(Date().time + days(1).toLong())

      return ExpiringEntitlements(response.entitlements, expiryDate, response.jwt, response.analytics, response.analyticsData)
    }
  }

  val hasExpired: Boolean
    get() = expiryDate.before(Date())
}
