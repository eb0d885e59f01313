package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.editions.EditionsError
import fi.selbenix.editions.OpenError
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import java.util.UUID

/**
 * Opens an e-paper issue at a page, as a notification, a universal link or the issue list names
 * it: by its guid, or by its title and product tag. An issue not yet on the device is downloaded
 * first (through the app's editions, which bring up the paywall when the user has no access);
 * the opened issue goes to the e-paper reader ([readerPresenter]).
 */
class EditionBookmarkOpener {
    /** Opens the issue a universal link names. */
    fun openIssue(locator: UniversalLinkParserResult.Edition) {
        when (locator) {
            is UniversalLinkParserResult.Edition.Id -> openIssue(locator.id, null, null, pageNumber(locator.page))
            is UniversalLinkParserResult.Edition.Title ->
                openIssue(null, locator.title, locator.productTag, pageNumber(locator.page))
        }
    }

    /** Opens the issue of [issueGuid], or else of [title] in [productTag], at [page] (0: the first). */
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
        editions.editionPresenter.openEdition(uuid) { model, error ->
            when {
                model != null -> present(model, page)
                error == OpenError.NOT_DOWNLOADED -> standalone.downloadEdition(uuid) { downloadError: EditionsError? ->
                    if (downloadError == null) {
                        editions.editionPresenter.openEdition(uuid) { downloaded, openError ->
                            if (downloaded != null) present(downloaded, page)
                            else Log.warn("Could not open issue $uuid: $openError")
                        }
                    }
                }
                else -> Log.warn("Could not open issue $uuid: $error")
            }
        }
    }

    private fun present(model: EditionsReaderModel, page: Int) {
        val presenter = readerPresenter
        if (presenter == null) {
            Log.warn("No e-paper reader to show the issue in")
            return
        }
        presenter(model, page)
    }

    private fun pageNumber(page: Any?): Int = page?.toString()?.toIntOrNull() ?: 0

    companion object {
        /** Shows an opened issue at a page: set by the e-paper reader. */
        @Volatile
        var readerPresenter: ((EditionsReaderModel, Int) -> Unit)? = null
    }
}
