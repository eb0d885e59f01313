package fi.selbenix.booklibraryui.readinglist

import android.view.View
import android.widget.TextView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider

/**
 * The "my list" button of a details page: shows whether the book is on the reading list (the
 * button is selected then) and adds or removes it on a tap. Without a signed-in user the tap does
 * nothing.
 */
class ReadingListViewController(
    private val button: View,
    private val label: TextView,
    private val bookLibrary: BookLibrary,
    private val metadata: Metadata,
    private val tokenProvider: TokenProvider,
) {
    init {
        button.setOnClickListener { toggle() }
        update()
    }

    private val controller: ReadingListController?
        get() = Provider.readingListController.get()

    private val isOnList: Boolean
        get() = metadata.guids().any { controller?.contains(it) == true }

    private fun toggle() {
        tokenProvider.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.READING_LIST_SYNC)
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(onSuccess = { (token) ->
                val controller = controller
                if (token == null || controller == null) return@subscribeBy
                if (isOnList) {
                    controller.removeFromReadingList(metadata.guids())
                } else {
                    controller.addToReadingList(metadata.guids())
                }
                bookLibrary.notifyListenersOnLibraryUpdated()
                update()
            })
    }

    /** Shows the list state of the book as it is now. */
    fun update() {
        val onList = isOnList
        button.isSelected = onList
        label.text = if (onList) "On my list" else "Add to my list"
    }
}
