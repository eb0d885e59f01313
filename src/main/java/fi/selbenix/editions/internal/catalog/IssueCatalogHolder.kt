package fi.selbenix.editions.internal.catalog

import fi.selbenix.editions.internal.io.AllIssuesLoader

internal object IssueCatalogHolder {

    var issueCatalog: IssueCatalog? = null
        private set

    /** Configure the issue catalog. Class can only be configured once. */
    fun configure(allIssuesLoader: AllIssuesLoader): IssueCatalog {
        // A second call throws instead of replacing the catalog, so every user of the holder
        // shares one instance.
        if (issueCatalog != null) {
            throw IllegalStateException("class has been configured")
        }
        issueCatalog = IssueCatalog(allIssuesLoader)
        return issueCatalog!!
    }

}
