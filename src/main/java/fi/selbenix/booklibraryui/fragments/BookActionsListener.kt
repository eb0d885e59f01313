/*
 * Routes clicks from the book actions menu to the details fragment: it starts downloads, deletes
 * entries for the clicked book type, toggles the read state, and drops the fragment's menu
 * controller when the dialog closes. The item and read-state handlers read the fragment's metadata
 * first and do nothing while it is null. Deletions go through the fragment's bookLoadingController
 * with the same book type that was clicked.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.common.Log

class BookActionsListener(private val fragment: BookDetailsFragment) : BookActionsMenuController.Listener {

    override fun onDidClickItem(type: BookType, action: BookActionsMenuController.Action) {
        val metadata = fragment.metadata ?: return
        val loadingController = fragment.bookLoadingController
        // Each book type allows only DOWNLOAD and DELETE; any other action is logged as a warning
        // and ignored.
        when (type) {
            BookType.AUDIOBOOK -> when (action) {
                BookActionsMenuController.Action.DOWNLOAD -> fragment.loadAudiobookIfAvailable(metadata)
                BookActionsMenuController.Action.DELETE -> loadingController.deleteLibraryEntry(metadata, BookType.AUDIOBOOK)
                else -> Log.warn { "Invalid action: $action" }
            }
            BookType.EPUB -> when (action) {
                BookActionsMenuController.Action.DOWNLOAD -> fragment.loadEpubIfAvailable(metadata)
                BookActionsMenuController.Action.DELETE -> loadingController.deleteLibraryEntry(metadata, BookType.EPUB)
                else -> Log.warn { "Invalid action: $action" }
            }
            BookType.EDITION -> when (action) {
                BookActionsMenuController.Action.DOWNLOAD -> fragment.loadEditionIfAvailable(metadata)
                BookActionsMenuController.Action.DELETE -> loadingController.deleteLibraryEntry(metadata, BookType.EDITION)
                else -> Log.warn { "Invalid action: $action" }
            }
        }
    }

    override fun onDidClickMarkAsRead(action: BookActionsMenuController.Action) {
        val metadata = fragment.metadata ?: return
        // Only MARK_AS_READ and MARK_AS_UNREAD map to a completed flag; any other action returns
        // before the store is touched.
        val isRead = when (action) {
            BookActionsMenuController.Action.MARK_AS_READ -> true
            BookActionsMenuController.Action.MARK_AS_UNREAD -> false
            else -> return
        }
        // The update happens inside the store's callback and is skipped when the store holds no
        // list.
        fragment.readBooksListStore.get { it.value?.setCompleted(metadata.guids(), isRead) }
    }

    override fun onDidCloseDialog() {
        // Clears the fragment's reference so it does not keep the controller of a closed dialog.
        fragment.bookActionsMenuController = null
    }
}
