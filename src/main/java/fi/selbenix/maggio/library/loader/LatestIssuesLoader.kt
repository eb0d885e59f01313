/*
 * Reports the newest issue of each requested product, or of every product in the catalog, to one
 * listener, optionally narrowed to one organization. The catalog is read once from the holder at
 * construction. resume subscribes so that catalog updates rerun refresh, and pause unsubscribes.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder

class LatestIssuesLoader(
        val products: Array<String>?,
        val organizationTag: String?) : IssueLoader {
    private var listener: IssueLoader.IssueLoaderListener? = null
    private val issueCatalog: IssueCatalog? = IssueCatalogHolder.issueCatalog

    override fun setListener(listener: IssueLoader.IssueLoaderListener?) {
        this.listener = listener
    }

    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onCatalogUpdated() {
            refresh()
        }

        override fun onIssuesInformationUpdated() {}
    }

    override fun refresh() {
        // With no listener nothing is computed; with no catalog the listener gets an empty list.
        val currentListener = listener ?: return
        val catalog = issueCatalog ?: run {
            currentListener.onIssuesLoaded(this@LatestIssuesLoader, ArrayList())
            return
        }

        val productTags = products?.toList() ?: catalog.allProductTags()
        // Products with no latest issue are dropped, so the result can be shorter than
        // productTags.
        val latestIssues = productTags.mapNotNull(catalog::latestIssueForProductTag)

        val organizationIssues = organizationTag?.let { tag ->
            latestIssues.filter { tag == it.organizationTag }
        } ?: latestIssues
        currentListener.onIssuesLoaded(this@LatestIssuesLoader, organizationIssues)
    }

    override fun pause() {
        issueCatalog?.removeListener(issueCatalogListener)
    }

    override fun resume() {
        issueCatalog?.addListener(issueCatalogListener)
    }
}
