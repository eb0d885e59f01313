/*
 * Gathers the views of one book list row into a single object, so list code binds a row through
 * the same fields whether it came from the library's generated binding or from views a host
 * provides. The cover overlay and progress overlay stay as their own nested bindings rather than
 * being flattened into views.
 */
package fi.selbenix.booklibraryui.binding.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookCoverOverlayBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookListItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiProgressOverlayBinding

/** The views of a book list item, from the library's layout or from one the host gives. */
class BookListItemBindingOverrideAdapter(
    val root: View,
    val bookListItemCover: ImageView,
    val bookListItemTitle: TextView,
    val bookListItemAuthor: TextView,
    val bookListReadButton: ImageView,
    val bookListReadDiskButton: ImageView,
    val bookListListenButton: ImageView,
    val bookListListenDiskButton: ImageView,
    val booklibraryBookCoverOverlay: BooklibraryuiBookCoverOverlayBinding,
    val booklibraryuiBookListItemCoverPositioningContainer: View,
    val booklibraryuiBookListItemCoverSelectedOverlay: View,
    val booklibraryuiBookListItemRatingContainer: View,
    val booklibraryuiBookListItemRatingLabel: TextView,
    val booklibraryuiBookListItemRatingIcon: ImageView,
    val booklibraryuiProgressOverlay: BooklibraryuiProgressOverlayBinding
) {
    companion object {
        /**
         * Copies view references, not views, so the adapter and the binding point at the same
         * objects and a change through either shows on the same row. The four button ImageViews
         * are positional and must stay in constructor order.
         */
        fun from(binding: BooklibraryuiBookListItemBinding) = BookListItemBindingOverrideAdapter(
            binding.root,
            binding.bookListItemCover,
            binding.bookListItemTitle,
            binding.bookListItemAuthor,
            binding.bookListReadButton,
            binding.bookListReadDiskButton,
            binding.bookListListenButton,
            binding.bookListListenDiskButton,
            binding.booklibraryBookCoverOverlay,
            binding.booklibraryuiBookListItemCoverPositioningContainer,
            binding.booklibraryuiBookListItemCoverSelectedOverlay,
            binding.booklibraryuiBookListItemRatingContainer,
            binding.booklibraryuiBookListItemRatingLabel,
            binding.booklibraryuiBookListItemRatingIcon,
            binding.booklibraryuiProgressOverlay
        )
    }
}
