/*
 * Answers the user's access to issues, to products and to everything as HAS_ACCESS, NO_ACCESS or
 * UNKNOWN.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

/** Answers which issues and products the user may read, and tells listeners when that changes. */
interface IssueAccessInformationProvider {

    interface Listener {
        fun issueAccessInformationProviderDidUpdateAccessInformation(provider: IssueAccessInformationProvider)
        fun issueAccessInformationUpdateDidFailWithError(provider: IssueAccessInformationProvider, exception: Exception)
    }

    val identifier: EntitlementsSource

    /**
     * IssueDownloader refuses a download only on NO_ACCESS; UNKNOWN lets it continue to the
     * download info.
     */
    fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess
    fun accessToEverything(): IssueAccess
    fun accessToProduct(productTag: String): IssueAccess
    fun addAccessInformationUpdatesListener(listener: Listener)
    fun removeAccessInformationUpdatesListener(listener: Listener)
}
