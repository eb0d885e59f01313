/*
 * Finds one issue by guid in the catalog taken from the holder at construction and reports it as a
 * one-element list, or an empty list when it is absent. resume and pause register and remove a
 * catalog listener, so each catalog update reruns the lookup.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder

class SingleIssueLoader(val guid: String) : IssueLoader {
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
        // Look the issue up from the catalog; if it isn't there, report no issues.
        var fetchedIssue = issueCatalog?.filteredIssues { issue -> issue.guid == guid }?.let { issues ->
            if (issues.isNotEmpty()) {
                // If several issues share the guid, only the first one the catalog returns is
                // reported.
                issues[0]
            } else {
                null
            }
        }

        if (fetchedIssue == null) {
            // A missing catalog also lands here and yields an empty list.
            listener?.onIssuesLoaded(this, emptyList())
        } else {
            listener?.onIssuesLoaded(this, listOf(fetchedIssue))
        }
    }

    override fun pause() {
        issueCatalog?.removeListener(issueCatalogListener)
    }

    override fun resume() {
        issueCatalog?.addListener(issueCatalogListener)
    }
}
