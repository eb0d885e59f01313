/*
 * Holder classes for book lists and composition pages. Each one wraps a generated view binding and
 * gives its root view to RecyclerView.ViewHolder, so adapters reach the row's views through the
 * binding. Because the composition holders are sealed, a when over them covers all four row kinds.
 */
package fi.selbenix.booklibraryui.adapters

import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.binding.adapters.BookListItemBindingOverrideAdapter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCompositionListItemBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFeaturedLogoHeaderBinding

/** A book of a book list. */
class BookLibraryListViewHolder(val binding: BookListItemBindingOverrideAdapter) : RecyclerView.ViewHolder(binding.root)

/** A row of a composition page, by the layout it uses. */
sealed class CompositionListViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
    class Header(val binding: BooklibraryuiFeaturedLogoHeaderBinding) : CompositionListViewHolder(binding.root)

    class Item(val binding: BooklibraryuiCompositionListItemBinding) : CompositionListViewHolder(binding.root)

    class Link(val binding: BooklibraryuiCategoryListItemBinding) : CompositionListViewHolder(binding.root)

    /**
     * Uses the same binding type as BookLibraryListViewHolder, so a book inside a composition page
     * can be filled by the same binding code.
     */
    class InlineBook(val binding: BookListItemBindingOverrideAdapter) : CompositionListViewHolder(binding.root)
}
