package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

/**
 * Combines several providers so access is granted when any one of them grants it. Their update
 * events are re-sent with this object as the source.
 */
class MultiEntitlementsProvider(val entitlementsProviders: List<IssueAccessInformationProvider>) : IssueAccessInformationProvider, IssueAccessInformationProvider.Listener {
    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()

    init {
        entitlementsProviders.forEach {
            it.addAccessInformationUpdatesListener(this)
        }
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        // Iterates a copy so a listener can add or remove itself during the callback.
        listeners.toList().forEach {
            it.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
        listeners.toList().forEach {
            it.issueAccessInformationUpdateDidFailWithError(this, e)
        }
    }

    override fun getIdentifier(): EntitlementsSource {
        // Uses the first provider in list order that grants everything. Gives NONE when none does.
        return entitlementsProviders.find {
            it.accessToEverything() == IssueAccess.HAS_ACCESS
        }?.identifier ?: EntitlementsSource.NONE
    }

    override fun accessToEverything(): IssueAccess =
        if (entitlementsProviders.any { it.accessToEverything() == IssueAccess.HAS_ACCESS }) {
            IssueAccess.HAS_ACCESS
        } else {
            IssueAccess.NO_ACCESS
        }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess =
        if (entitlementsProviders.any { it.accessToIssue(catalogEntry) == IssueAccess.HAS_ACCESS }) {
            IssueAccess.HAS_ACCESS
        } else if (entitlementsProviders.any { it.accessToIssue(catalogEntry) == IssueAccess.UNKNOWN }) {
            IssueAccess.UNKNOWN
        } else {
            IssueAccess.NO_ACCESS
        }

    override fun accessToProduct(productTag: String): IssueAccess =
        if (entitlementsProviders.any { it.accessToProduct(productTag) == IssueAccess.HAS_ACCESS }) {
            IssueAccess.HAS_ACCESS
        } else {
            IssueAccess.NO_ACCESS
        }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Duplicates are ignored, so each listener gets an event once.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }
}
