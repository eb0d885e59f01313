package fi.selbenix.maggio.reader.rendering

import fi.selbenix.common.Orientation

/**
 * One piece of rendering work for a page of an issue (e.g. preparing the page's image for an
 * orientation), scheduled by [RuleEngine] by its page's distance from the visible pages.
 */
abstract class Operation(
    val issue: Issue,
    val page: Page,
    val orientation: Orientation,
    val pageIndex: Int,
    /** Orders the operations of the same page; lower runs first. */
    val intraPagePriority: Int,
) : Runnable {

    /** The issue the work is for. */
    interface Issue {
        val issueID: String
        fun usesSpreadLayout(): Boolean
    }

    /** The page the work is for; [adID] is set on a full-page ad. */
    interface Page {
        val adID: String?
    }

    val issueID: String get() = issue.issueID

    @Volatile
    var isCancelled: Boolean = false
        private set

    open fun cancel() {
        isCancelled = true
    }
}
