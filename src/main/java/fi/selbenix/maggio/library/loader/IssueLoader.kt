package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * Loads a set of issues from the issue catalog and reports them to its listener, again whenever
 * the catalog changes while it is not paused.
 */
interface IssueLoader {
    interface IssueLoaderListener {
        fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>)
    }

    fun setListener(listener: IssueLoaderListener?)

    fun refresh()

    fun pause()

    fun resume()
}
