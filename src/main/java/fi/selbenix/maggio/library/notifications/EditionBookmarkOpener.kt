package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import java.util.UUID

/**
 * Opens an e-paper issue at a page, as a notification, a universal link or the issue list names
 * it: by its guid, or by its title and product tag. The app's editions open it in the reader,
 * downloading it first when it isn't on the device.
 */
class EditionBookmarkOpener {
    /** Opens the issue a universal link names. */
    fun openIssue(locator: UniversalLinkParserResult.Edition) {
        val page = locator.page?.toIntOrNull() ?: 0
        when (locator) {
            is UniversalLinkParserResult.Edition.Id -> openIssue(locator.id, null, null, page)
            is UniversalLinkParserResult.Edition.Title -> openIssue(null, locator.title, locator.productTag, page)
        }
    }

    /** Opens the issue of [issueGuid], or else of [title] in [productTag], at [page] (0: the cover). */
    fun openIssue(issueGuid: String?, title: String?, productTag: String?, page: Int) {
        val standalone = Provider.editionsStandalone.get()
        val editions = standalone?.editions
        if (standalone == null || editions == null) {
            Log.warn("No editions to open issue ${issueGuid ?: title}")
            return
        }
        val uuid = issueGuid?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            ?: editions.issueCatalog.allIssues()
                .firstOrNull { title != null && it.name == title && (productTag == null || it.productTag == productTag) }
                ?.uuid
        if (uuid == null) {
            Log.warn("No issue ${issueGuid ?: "$title ($productTag)"} to open")
            return
        }
        standalone.openEdition(uuid, page)
    }
}
