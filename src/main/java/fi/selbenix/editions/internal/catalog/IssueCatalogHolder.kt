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

    /**
     * Holds the catalog that the app's editions built; it replaces the one of an earlier setup
     * (the app set up again after a restart).
     */
    fun hold(issueCatalog: IssueCatalog) {
        this.issueCatalog = issueCatalog
    }

}
