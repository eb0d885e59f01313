/*
 * Gathers every catalog issue whose product tag is one of the given products, optionally limited
 * to one organization, and passes the list to the listener. resume and pause add and remove a
 * catalog listener that reruns refresh.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder

class MultiProductLoader(private val products: Array<String>, private val organizationTag: String? = null) : IssueLoader {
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
        // A missing catalog yields an empty array, so the listener is still called, with an empty
        // list.
        var loadedIssues = issueCatalog?.filteredIssues { issue -> products.contains(issue.productTag) } ?: emptyArray()

        loadedIssues = organizationTag?.let { orgTag ->
            loadedIssues.filter { orgTag == it.organizationTag }
        }?.toTypedArray() ?: loadedIssues

        // A single product keeps the catalog's order. With several, issues sort newest first, and
        // ties keep the products order. For example, with products [A, B] and same-date issues
        // from B and A, A's comes first because index 0 is below 1.
        loadedIssues = if (products.size > 1) {
            loadedIssues.sortedWith(Comparator { a, b ->
                if (a.publishDate == b.publishDate) {
                    val i1 = products.indexOf(a.productTag)
                    val i2 = products.indexOf(b.productTag)
                    if (i1 < i2) {
                        -1
                    } else if (i1 == i2) {
                        0
                    } else {
                        1
                    }
                } else {
                    // Comparing b to a reverses the natural date order, giving descending dates.
                    b.publishDate.compareTo(a.publishDate)
                }
            }).toTypedArray()
        } else {
            loadedIssues
        }

        listener?.onIssuesLoaded(this@MultiProductLoader, loadedIssues.toList())
    }

    override fun pause() {
        issueCatalog?.removeListener(issueCatalogListener)
    }

    override fun resume() {
        issueCatalog?.addListener(issueCatalogListener)
    }
}
