/*
 * Adapts a RemoteIssue to the CatalogEntry interface and adds local state: whether the issue is on
 * disk, whether it is ready to be prepared for presentation, and when it was downloaded.
 * publishDate is computed once, at construction. Every other property reads through to remoteIssue
 * on each access, so each value matches the wrapped object at the time of the read.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.IntSize
import fi.selbenix.editions.internal.model.RemoteIssue
import java.util.Date
import java.util.UUID

class MaggioIssue(
    val remoteIssue: RemoteIssue,
    override var isOnDisk: Boolean,
    override var isReadyToBePreparedForPresentation: Boolean,
    override var downloadDate: Date?,
) : CatalogEntry {

    /**
     * Parsed once. When the parser returns null, the issue takes the construction time as its date
     * instead of failing.
     */
    override val publishDate: Date = DateFormatProvider.parseWithTimeZone(remoteIssue.publishedAt) ?: Date()

    override val bundleProductIdentifier: String? get() = remoteIssue.iapProducts?.bundleProduct
    /**
     * An empty subscription list still maps to a non-null empty array, so that case counts as
     * containing products.
     */
    override val containsIapProducts: Boolean
        get() = singleProductIdentifier != null || bundleProductIdentifier != null || subscriptionProductIdentifiers != null

    override val coverImageSize: IntSize? get() = remoteIssue.coverImageSize
    override val coverImageUrl: String? get() = remoteIssue.coverImageUrl
    override val description: String? get() = remoteIssue.description
    override val guid: String get() = remoteIssue.guid
    val metadataVersion: Int get() = remoteIssue.metadataVersion
    override val name: String get() = remoteIssue.name
    override val organizationTag: String? get() = remoteIssue.organizationTag
    val packageVersion: Int get() = remoteIssue.packageVersion
    override val productName: String get() = remoteIssue.productName
    override val productTag: String get() = remoteIssue.productTag
    override val publishDateString: String get() = remoteIssue.publishedAt
    override val purchasesDescription: String? get() = remoteIssue.iapProducts?.purchasesDescription
    override val singleProductIdentifier: String? get() = remoteIssue.iapProducts?.singleProductIdentifier
    /**
     * Builds a new array on every read.
     */
    override val subscriptionProductIdentifiers: Array<String>?
        get() = remoteIssue.iapProducts?.subscriptionProducts?.map { it.identifier }?.toTypedArray()
    override val uuid: UUID get() = remoteIssue.uuid
    val variant: RemoteIssue.Variant get() = remoteIssue.variant
    override val isAvailableFree: Boolean get() = remoteIssue.isAvailableFree
}
