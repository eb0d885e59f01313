/*
 * Decides which layout the library inflates for a book list item and for the audiobook player
 * screen. The interface's methods return null unless a host overrides them. The Impl asks the
 * host's factory first and inflates the library's own layout only when that answer is null, so its
 * callers get a non-null adapter in both methods.
 */
package fi.selbenix.booklibraryui

import android.view.LayoutInflater
import android.view.ViewGroup
import fi.selbenix.booklibraryui.binding.adapters.AudiobookPlayerActivityOverrideAdapter
import fi.selbenix.booklibraryui.binding.adapters.BookListItemBindingOverrideAdapter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookListItemBinding

/** The host's own layouts for the library's views: null keeps the library's layout. */
interface BindingOverrideAdapterFactory {
    fun bookListItemBinding(inflater: LayoutInflater, parent: ViewGroup?): BookListItemBindingOverrideAdapter? = null

    fun audiobookPlayerActivityBinding(inflater: LayoutInflater): AudiobookPlayerActivityOverrideAdapter? = null
}

/** The host's layouts where it gives them ([hostFactory]), the library's own otherwise. */
class BindingOverrideAdapterFactoryImpl(private val hostFactory: BindingOverrideAdapterFactory?) : BindingOverrideAdapterFactory {
    /**
     * The fallback inflates with attachToRoot false, so parent only supplies layout params and the
     * list attaches the row itself.
     */
    override fun bookListItemBinding(inflater: LayoutInflater, parent: ViewGroup?): BookListItemBindingOverrideAdapter =
        hostFactory?.bookListItemBinding(inflater, parent)
            ?: BookListItemBindingOverrideAdapter.from(BooklibraryuiBookListItemBinding.inflate(inflater, parent, false))

    override fun audiobookPlayerActivityBinding(inflater: LayoutInflater): AudiobookPlayerActivityOverrideAdapter =
        hostFactory?.audiobookPlayerActivityBinding(inflater) ?: AudiobookPlayerActivityOverrideAdapter.inflate(inflater)
}
