/*
 * Read-only view of a catalog issue: its names, dates, cover, product identifiers and on-disk
 * state.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

/** One issue of the catalog, as the library UI and the entitlement checks see it. */
interface CatalogEntry {
    val bundleProductIdentifier: String?
    val containsIapProducts: Boolean
    val coverImageSize: IntSize?
    val coverImageUrl: String?
    val description: String?
    val downloadDate: Date?
    val guid: String
    val isOnDisk: Boolean
    val name: String
    val organizationTag: String?
    val productName: String
    val productTag: String
    val publishDate: Date?
    val publishDateString: String
    val purchasesDescription: String?
    val singleProductIdentifier: String?
    val subscriptionProductIdentifiers: Array<String>?
    val uuid: UUID
    val isAvailableFree: Boolean
    /**
     * Editions counts an entry as downloaded only when both this and isOnDisk are true.
     */
    val isReadyToBePreparedForPresentation: Boolean
}
