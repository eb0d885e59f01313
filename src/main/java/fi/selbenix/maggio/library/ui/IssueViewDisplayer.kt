package fi.selbenix.maggio.library.ui

/**
 * A page that can scroll to show the cover of a given issue.
 */
interface IssueViewDisplayer {
    fun scrollToDisplayIssue(issueId: String)
}
