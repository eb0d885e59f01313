/*
 * Builds an AlertDialog list of book actions and reports taps back through Listener. show() and
 * update() both take their rows from menuEntries(), which walks the three book types in a fixed
 * order and adds one download or delete row per available type, then an optional read-state row.
 * The row list is kept in entries and indexed by the dialog's click position, so it has to match
 * the titles the dialog displays. Dismissing the dialog clears it, which makes later update()
 * calls do nothing until show() runs again.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.fragments.details.isBookTypeAvailable
import fi.selbenix.booklibraryui.fragments.isDownloaded
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/**
 * The book actions menu of the details page: for each form of the book (audiobook, e-book,
 * edition) download it, or delete it once it is on the device (with the download's progress
 * while it runs), and mark the book read or unread. The download progress of an entry comes
 * from the helpers in BookActionsMenuControllerKt.java.
 */
class BookActionsMenuController(private val listener: Listener) {

    /**
     * Receives menu taps: onDidClickItem for the per-type rows (menuEntries builds them with
     * DOWNLOAD or DELETE), onDidClickMarkAsRead for the read-state row, and onDidCloseDialog
     * whenever the dialog is dismissed.
     */
    interface Listener {
        fun onDidClickItem(type: BookType, action: Action)
        fun onDidClickMarkAsRead(action: Action)
        fun onDidCloseDialog()
    }

    enum class Action {
        DOWNLOAD,
        DELETE,
        DOWNLOADING,
        MARK_AS_READ,
        MARK_AS_UNREAD
    }

    /**
     * One dialog row; type is null for the read-state rows, which onClick routes without a type.
     */
    private class Entry(val type: BookType?, val action: Action, val title: String)

    /**
     * Non-null while a menu is open; the dismiss listener resets it.
     */
    private var dialog: AlertDialog? = null
    private var entries: List<Entry> = emptyList()

    fun show(activity: Activity, entries: Map<Guid, BookLibraryEntry>, metadata: Metadata, isAnyCompleted: Boolean?) {
        // Closes a menu that is still open, so a second show() does not stack dialogs.
        dialog?.dismiss()
        this.entries = menuEntries(entries, metadata, isAnyCompleted)
        dialog = AlertDialog.Builder(activity)
            .setTitle(metadata.title)
            .setItems(this.entries.map { it.title }.toTypedArray()) { _, which -> onClick(this.entries[which]) }
            .setOnDismissListener {
                // With dialog cleared, update() returns early until show() opens a new menu.
                dialog = null
                listener.onDidCloseDialog()
            }
            .show()
    }

    /** Shows the current states of the entries in an open menu. */
    fun update(entries: Map<Guid, BookLibraryEntry>, metadata: Metadata, isCompleted: Boolean) {
        val dialog = dialog ?: return
        // Music items get no read-state row, because menuEntries adds none for null.
        val newEntries = menuEntries(entries, metadata, if (metadata.isMusic) null else isCompleted)
        // The download percentage is part of a title, so comparing titles skips rebuilding the
        // adapter when nothing visible has changed.
        if (newEntries.map { it.title } == this.entries.map { it.title }) {
            return
        }
        this.entries = newEntries
        val listView = dialog.listView ?: return
        // The new adapter replaces the rows that setItems created, and the item listener below
        // replaces the one the dialog installed.
        listView.adapter = android.widget.ArrayAdapter(dialog.context, android.R.layout.simple_list_item_1, newEntries.map { it.title })
        listView.setOnItemClickListener { _, _, position, _ ->
            onClick(newEntries[position])
            // The replaced listener no longer closes the menu, so a tap dismisses it here.
            dialog.dismiss()
        }
    }

    private fun onClick(entry: Entry) {
        when (entry.action) {
            // Read-state rows need no type; any other row with a null type drops the tap.
            Action.MARK_AS_READ, Action.MARK_AS_UNREAD -> listener.onDidClickMarkAsRead(entry.action)
            else -> entry.type?.let { listener.onDidClickItem(it, entry.action) }
        }
    }

    private fun menuEntries(entries: Map<Guid, BookLibraryEntry>, metadata: Metadata, isAnyCompleted: Boolean?): List<Entry> {
        val result = ArrayList<Entry>()
        for (type in listOf(BookType.AUDIOBOOK, BookType.EPUB, BookType.EDITION)) {
            if (!isBookTypeAvailable(type, metadata)) {
                continue
            }
            val name = when (type) {
                BookType.AUDIOBOOK -> "audiobook"
                BookType.EPUB -> "e-book"
                BookType.EDITION -> "edition"
            }
            // The first entry that has a progress value for this type is used; null means no
            // download of this type is running.
            val progress = entries.values.firstNotNullOfOrNull { entry ->
                when (type) {
                    BookType.AUDIOBOOK -> BookActionsMenuControllerKt.getAudiobookDownloadProgress(entry)
                    BookType.EPUB -> BookActionsMenuControllerKt.getEpubDownloadProgress(entry)
                    BookType.EDITION -> BookActionsMenuControllerKt.getEditionDownloadProgress(entry)
                }
            }
            // A type counts as downloaded if any entry has it on the device.
            val downloaded = entries.values.any { it.isDownloaded(listOf(type)) }
            result.add(
                when {
                    // Downloaded takes precedence over progress. A running download offers
                    // cancellation, still as a DELETE action; for example, progress 40 on the
                    // e-book gives "Cancel the download of the e-book (40 %)".
                    downloaded -> Entry(type, Action.DELETE, "Delete the $name")
                    progress != null -> Entry(type, Action.DELETE, "Cancel the download of the $name ($progress %)")
                    else -> Entry(type, Action.DOWNLOAD, "Download the $name")
                }
            )
        }
        when (isAnyCompleted) {
            true -> result.add(Entry(null, Action.MARK_AS_UNREAD, "Mark as unread"))
            false -> result.add(Entry(null, Action.MARK_AS_READ, "Mark as read"))
            null -> {}
        }
        return result
    }
}
