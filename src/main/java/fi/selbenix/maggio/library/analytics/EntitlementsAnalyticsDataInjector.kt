/*
 * Mirrors the latest entitlement analytics data into the shared external attributes of
 * LibraryAnalytics whenever the entitlements provider reports an update. Each of the three
 * attributes is either set from the incoming data or removed, so a null or partial update never
 * leaves an earlier value in place.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.entitlements.AnalyticsEntitlements
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics

internal class EntitlementsAnalyticsDataInjector : EntitlementsWorkerEntitlementsProvider.EntitlementsAnalyticsDataListener {
    override fun analyticsDataUpdated(entitlements: AnalyticsEntitlements?) {
        // Null entitlements and a null identifier list both take the removal branch.
        if (entitlements?.publisherExternalUserProductIdentifiers != null) {
            LibraryAnalytics.addExternalAttributes(
                mapOf(
                    "PublisherExternalUserProductIdentifiers" to entitlements.publisherExternalUserProductIdentifiers
                )
            )
        } else {
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserProductIdentifiers")
        }

        // The same list is also stored as one comma-joined string, e.g. ["a","b"] becomes "a,b".
        if (entitlements?.publisherExternalUserProductIdentifiers != null) {
            LibraryAnalytics.addExternalAttributes(
                mapOf(
                    "PublisherExternalUserProductIdentifiersString" to entitlements.publisherExternalUserProductIdentifiers.joinToString(",")
                )
            )
        } else {
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserProductIdentifiersString")
        }

        // The city is looked up by the key "city"; a missing key, a null address map or null
        // entitlements all remove the attribute.
        if (entitlements?.publisherExternalUserAddress?.get("city") != null) {
            LibraryAnalytics.addExternalAttributes(
                mapOf(
                    "PublisherExternalUserAddressCity" to entitlements.publisherExternalUserAddress["city"]
                )
            )
        } else {
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserAddressCity")
        }
    }
}
