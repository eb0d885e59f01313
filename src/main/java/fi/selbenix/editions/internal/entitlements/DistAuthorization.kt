/*
 * Holds a complete authorization: entitlements, a blob and its expiry. The from function builds
 * one only when all three parts are present.
 */
package fi.selbenix.editions.internal.entitlements

import java.util.Date

data class DistAuthorization(
    val entitlements: IssueAccessEntitlements,
    val blob: String,
    val expires: Date,
) {

    /**
     * Re-evaluated against the clock on each read. At the exact expiry instant it still counts as
     * valid.
     */
    val hasExpired: Boolean
        get() = Date().after(expires)

    companion object {
        fun from(
            entitlements: IssueAccessEntitlements?,
            blob: String?,
            expires: Date?,
        ): DistAuthorization? {
            return when {
                entitlements != null && blob != null && expires != null -> DistAuthorization(entitlements, blob, expires)
                else -> null
            }
        }
    }
}
