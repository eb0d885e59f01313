/*
 * Keeps the list of issues returned by the loader, plus two lookups derived from it: one by id and
 * one by product tag. updateIssues rebuilds all three only when a load succeeds. Before the first
 * successful load, queries return empty results or null. Disk-state updates change the cached
 * issue objects in place. Listeners hear about full reloads and per-issue changes through separate
 * callbacks.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.Assertions
import fi.selbenix.editions.internal.io.AllIssuesLoader
import java.util.Date
import java.util.UUID

/**
 * [IssueCatalog] uses [AllIssuesLoader] to update its view of which issues are known and relevant.
 */
internal class IssueCatalog(val allIssuesLoader: AllIssuesLoader) {

    internal interface Listener {
        fun onCatalogUpdated()
        fun onIssuesInformationUpdated()
    }

    /** Issues loaded by [allIssuesLoader]. The initial state is null. */
    private var loadedIssues: List<MaggioIssue>? = null

    /**
     * Both maps are rebuilt from loadedIssues on each successful load; issue() and
     * updateOnDiskStateForIssue read the id map.
     */
    private var issues: MutableMap<UUID, MaggioIssue> = mutableMapOf()
    private var issuesByProduct: MutableMap<String, Array<UUID>> = mutableMapOf()

    private val listeners: MutableSet<Listener> = mutableSetOf()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun allIssueUuids(): Array<UUID> {
        return allIssues().map { it.uuid }.toTypedArray()
    }

    fun allIssues(): List<MaggioIssue> {
        return loadedIssues ?: listOf()
    }

    fun allProductTags(): List<String> {
        // The tags are deduplicated through a set, which keeps the order in which each tag first
        // appears.
        return loadedIssues?.map { it.productTag }?.toSet()?.toList() ?: listOf()
    }

    fun filteredIssues(predicate: (MaggioIssue) -> Boolean): Array<MaggioIssue> {
        return loadedIssues?.filter { predicate(it) }?.toTypedArray() ?: arrayOf()
    }

    fun issue(issueId: UUID): MaggioIssue? = issues[issueId]

    fun issuesForProduct(productTag: String): Array<UUID> = issuesByProduct[productTag] ?: arrayOf()

    /** Get the latest issue for particular product. */
    fun latestIssueForProductTag(productTag: String): MaggioIssue? {
        val filtered = loadedIssues?.filter { it.productTag == productTag }
        // Sorts newest first and puts undated issues last. For example, publish dates of 1 May,
        // none and 3 May end up ordered as 3 May, 1 May, undated.
        val sorted = filtered?.sortedWith() { a: MaggioIssue, b: MaggioIssue ->
            val da = a.publishDate
            val db = b.publishDate
            when {
                da == db -> 0
                da == null -> 1
                db == null -> -1
                else -> db.compareTo(da)
            }
        }
        return sorted?.firstOrNull()
    }

    /**
     * Reloads the issues via [allIssuesLoader] and rebuilds the lookups by id and by product tag.
     * [completion] receives whether loading succeeded.
     */
    fun updateIssues(completion: ((success: Boolean) -> Unit)?) {
        Assertions.assertMainThread()

        // After a failure, the previous list and lookups are kept, but completion still gets false
        // and listeners are still notified.
        allIssuesLoader.loadIssues { issues: List<MaggioIssue>, reason: Exception? ->
            if (reason == null) {
                loadedIssues = issues
                this.issues.clear()
                this.issuesByProduct.clear()
                loadedIssues?.forEach() { this.issues[it.uuid] = it }
                allProductTags().forEach() { productTag ->
                    issuesByProduct[productTag] = loadedIssues?.filter { it.productTag == productTag }?.map { it.uuid }?.toTypedArray() ?: arrayOf()
                }
            }

            completion?.invoke(reason == null)
            notifyListenersCatalogUpdated()
        }
    }

    fun updateIssues() {
        updateIssues(null)
    }

    fun updateOnDiskStateForIssue(
        issueId: UUID,
        onDisk: Boolean,
        readyToBePrepared: Boolean,
        date: Date?,
    ) {
        val issue = issues[issueId]
        issue?.isOnDisk = onDisk
        // The date is written when it clears the download date (date is null) or when no download
        // date is set yet. An existing date is never replaced by another non-null one. An unknown
        // issueId changes nothing but still notifies listeners.
        if (issue?.downloadDate == null && date != null || date == null) {
            issue?.downloadDate = date
        }

        issue?.isReadyToBePreparedForPresentation = readyToBePrepared
        notifyListenersIssuesInformationUpdated()
    }

    private fun notifyListenersCatalogUpdated() {
        // Iterates over a copy, so a listener may add or remove listeners during its callback.
        listeners.toSet().forEach { it.onCatalogUpdated() }
    }

    /**
     * Notifies listeners that information of individual issues changed without the catalog
     * being reloaded.
     */
    private fun notifyListenersIssuesInformationUpdated() {
        listeners.toSet().forEach { it.onIssuesInformationUpdated() }
    }
}
