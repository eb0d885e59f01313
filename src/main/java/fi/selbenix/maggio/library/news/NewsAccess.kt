/*
 * Decides whether the user may read full articles by combining a free-access flag, product and
 * everything entitlements, and access to any recent issue carrying an all-access product tag. The
 * issue list comes from a LatestIssuesLoader whose listener, set in init, filters each loaded
 * batch. refresh starts a load, and refresh(completion) stores a one-shot callback that runs after
 * the next load finishes.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.LatestIssuesLoader

class NewsAccess(
    private val freeFullArticleAccess: Boolean,
    private val allAccessEntitlementProductTags: Array<String>?,
    private val entitlementsProvider: IssueAccessInformationProvider? = null,
    private val accessEntitlements: List<String>?,
) {
    /**
     * Stays null until a load finishes, and stays null if no tags are configured, so the
     * issue-based check gives false.
     */
    private var allAccessEntitlementIssues: List<CatalogEntry>? = null
    private val latestIssuesLoader = LatestIssuesLoader(null, null)
    private var refreshCompletionCallback: (()->Unit)? = null

    init {
        latestIssuesLoader.setListener(object : IssueLoader.IssueLoaderListener{
            override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
                allAccessEntitlementProductTags?.let { allAccessEntitlementProductTags ->
                    allAccessEntitlementIssues = issues.filter { allAccessEntitlementProductTags.contains(it.productTag) }
                }
                refreshCompletionCallback?.invoke()
                // Cleared so each completion runs at most once; calling refresh(completion) again
                // before the load ends replaces the earlier callback.
                refreshCompletionCallback = null
            }

        })
    }

    fun getUserHasAccessToFullArticles(): Boolean {
       var userHastProductAccess = false
        accessEntitlements?.forEach {
            if (entitlementsProvider?.accessToProduct(it) == IssueAccess.HAS_ACCESS) {
                userHastProductAccess = true
            }
        }

        // Cheapest checks come first. With a null provider every entitlement comparison fails, so
        // only the free flag can grant access.
        return when {
            freeFullArticleAccess -> true
            entitlementsProvider?.accessToEverything() == IssueAccess.HAS_ACCESS -> true
            userHastProductAccess -> true
            else -> allAccessEntitlementIssues?.any { entitlementsProvider?.accessToIssue(it) == IssueAccess.HAS_ACCESS } ?: false
        }
    }

    fun refresh() {
        latestIssuesLoader.refresh()
    }

    fun refresh(completion: () -> Unit) {
        this.refreshCompletionCallback = completion
        latestIssuesLoader.refresh()
    }
}
