/*
 * A predicate that accepts an issue only when its isOnDisk flag is true.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.MaggioIssue

internal object DownloadedIssueFilter : (MaggioIssue) -> Boolean {
    override fun invoke(issue: MaggioIssue): Boolean = issue.isOnDisk
}
