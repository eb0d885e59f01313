/*
 * Lists category descriptions as link rows. setCategories replaces the whole list and redraws
 * every row. Each bind passes the row's title, its icon name, its divider choices and onClick to
 * LinkListItemHelper, which is built once per adapter with the host's icon provider.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.CategoryDescription
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.LinkListItemHelper
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding

/** The categories of the all-books tab; a tap hands the category's title to [onClick]. */
class AllBooksCategoryListAdapter(
    private val inflater: LayoutInflater,
    categoryListIconProvider: CategoryListIconProvider?,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<AllBooksCategoryListAdapter.ViewHolder>() {

    class ViewHolder(val binding: BooklibraryuiCategoryListItemBinding) : RecyclerView.ViewHolder(binding.root)

    private val linkListItemHelper = LinkListItemHelper(inflater.context, categoryListIconProvider)
    private var categories: List<CategoryDescription> = emptyList()

    /**
     * A null list shows no rows; notifyDataSetChanged rebinds every row, because no diff is
     * computed.
     */
    fun setCategories(categories: List<CategoryDescription>?) {
        this.categories = categories.orEmpty()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(BooklibraryuiCategoryListItemBinding.inflate(inflater, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        // Only the first row gets a top divider and every row gets a bottom one, so stacked rows
        // share single lines; iconIdentifier, not the title, is the name passed on to look up the
        // icon.
        linkListItemHelper.updateView(
            inflater.context,
            holder.binding,
            showTopDivider = position == 0,
            addTopDividerTopMargin = false,
            showDivider = true,
            showPlaceholderIcon = true,
            linkTitle = category.title,
            categoryName = category.iconIdentifier,
            onClickListener = onClick
        )
    }

    override fun getItemCount() = categories.size
}
