package fi.selbenix.maggio.library.ui.view

import fi.selbenix.maggio.library.ui.IssueViewHolder
import java.util.UUID

/**
 * A page that can hand out the cover view of an issue it shows (for download progress).
 */
interface IssueViewHolderProvider {
    fun getIssueViewHolder(issueId: UUID): IssueViewHolder?
}
