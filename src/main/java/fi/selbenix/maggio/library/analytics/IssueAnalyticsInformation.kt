/*
 * Gathers the four issue fields used to tag analytics events, taken either from a downloader's
 * ContentValues row or from a catalog entry; each field may be null.
 */
package fi.selbenix.maggio.library.analytics

import android.content.ContentValues
import fi.selbenix.editions.internal.catalog.CatalogEntry

internal class IssueAnalyticsInformation {
    constructor(
        contentValues: ContentValues
    ) {
        name = contentValues.getAsString("name")
        productTag = contentValues.getAsString("product_tag")
        productName = contentValues.getAsString("product_name")
        // The "guid" column becomes issueUuid, as catalogEntry.guid does in the other constructor.
        issueUuid = contentValues.getAsString("guid")
    }

    constructor(
        catalogEntry: CatalogEntry,
    ) {
        name = catalogEntry.name
        productTag = catalogEntry.productTag
        productName = catalogEntry.productName
        issueUuid = catalogEntry.guid
    }

    val name: String?
    val productTag: String?
    val productName: String?
    val issueUuid: String?
}
