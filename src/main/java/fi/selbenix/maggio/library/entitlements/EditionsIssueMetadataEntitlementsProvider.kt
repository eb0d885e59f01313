package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

/**
 * Access is fixed at construction and never changes, so update listeners are ignored.
 */
class EditionsIssueMetadataEntitlementsProvider(customerId: String?) : IssueAccessInformationProvider {
    private val issueAccess: IssueAccess
    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Not supported.
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Not supported.
    }

    override fun getIdentifier(): EntitlementsSource {
        return EntitlementsSource.NONE
    }

    /**
     * Never grants blanket or per-product access; only accessToIssue can return anything other
     * than NO_ACCESS.
     */
    override fun accessToEverything(): IssueAccess {
        return IssueAccess.NO_ACCESS
    }

    /**
     * Returns the same value for every catalog entry.
     */
    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        return this.issueAccess
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        return IssueAccess.NO_ACCESS
    }

    // For any issue, return NO_ACCESS if no customer ID is available, otherwise UNKNOWN.
    init {
        issueAccess = if (customerId == null) IssueAccess.NO_ACCESS else IssueAccess.UNKNOWN
    }
}
