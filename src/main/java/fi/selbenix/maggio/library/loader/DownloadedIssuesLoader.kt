package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder

/**
 * Loads the issues stored on the device, newest first; again when the catalog changes or an
 * issue's download state does, while it is not paused.
 */
class DownloadedIssuesLoader : IssueLoader {
    private var listener: IssueLoader.IssueLoaderListener? = null
    private val issueCatalog: IssueCatalog? = IssueCatalogHolder.issueCatalog

    override fun setListener(listener: IssueLoader.IssueLoaderListener?) {
        this.listener = listener
    }

    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onCatalogUpdated() {
            refresh()
        }

        override fun onIssuesInformationUpdated() {
            refresh()
        }
    }

    override fun refresh() {
        // With no catalog the listener is told of no issues.
        val issues = issueCatalog?.filteredIssues(DownloadedIssueFilter)
            ?.sortedWith(compareByDescending { it.publishDate })
            ?: emptyList()
        listener?.onIssuesLoaded(this, issues)
    }

    override fun pause() {
        issueCatalog?.removeListener(issueCatalogListener)
    }

    override fun resume() {
        issueCatalog?.addListener(issueCatalogListener)
    }
}
