/*
 * Binds one category list row: top and bottom dividers with the top margin, title text, font and
 * colour, the selectable background, click handling and an optional icon. Font and colour come
 * from the shared Provider once per helper. The divider margin is read from resources at
 * construction. updateView needs a row whose layout params are RecyclerView.LayoutParams.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding

class LinkListItemHelper(
    context: Context,
    private val categoryListIconProvider: CategoryListIconProvider?) {
    private val fontProvider = Provider.fontProvider
    private val colorProvider = Provider.colorProvider
    private val itemFont = fontProvider.categoryListItemFont ?: Typeface.DEFAULT
    private val categoryListItemTopDividerTopMargin = context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_divider_top_margin)

    private fun setIcon(binding: BooklibraryuiCategoryListItemBinding, showPlaceholderIcon: Boolean, categoryName: String?) {
        if (categoryListIconProvider == null) {
            hideIcon(binding)
        } else {
            // This reduces to showing the icon whenever a category name exists, and for a null
            // name only when a placeholder is asked for.
            if ((categoryName == null && showPlaceholderIcon) || categoryName != null) {
                binding.booklibraryuiCategoryListItemIcon.visibility = View.VISIBLE
                // iconForCategory receives the name even when it is null, so the provider picks
                // the placeholder image.
                binding.booklibraryuiCategoryListItemIcon.setImageResource(categoryListIconProvider.iconForCategory(categoryName))
            } else {
                hideIcon(binding)
            }
        }
    }

    private fun hideIcon(binding: BooklibraryuiCategoryListItemBinding) {
        binding.booklibraryuiCategoryListItemIcon.visibility = View.GONE
    }

    fun updateView(context: Context, binding: BooklibraryuiCategoryListItemBinding, showTopDivider: Boolean, addTopDividerTopMargin: Boolean, showDivider: Boolean, showPlaceholderIcon: Boolean, linkTitle: String, categoryName: String?, onClickListener: (String) -> Unit) {
        val layoutParams = binding.root.layoutParams
        // This cast throws if the row is not laid out by a RecyclerView.
        val marginLayoutParams: ViewGroup.MarginLayoutParams = layoutParams as RecyclerView.LayoutParams

        if (showTopDivider) {
            binding.booklibraryuiCategoryListItemTopDivider.visibility = View.VISIBLE
            if (addTopDividerTopMargin) {
                marginLayoutParams.topMargin = categoryListItemTopDividerTopMargin
            } else {
                marginLayoutParams.topMargin = 0
            }
        } else {
            binding.booklibraryuiCategoryListItemTopDivider.visibility = View.GONE
            marginLayoutParams.topMargin = 0
        }

        binding.categoryListItem.text = linkTitle
        binding.categoryListItem.setTextColor(colorProvider.categoryListItemColor)
        binding.categoryListItem.typeface = itemFont
        binding.categoryListItemArrow.visibility = View.VISIBLE
        binding.root.isClickable = true
        binding.root.isFocusable = true
        val outValue = TypedValue()
        // Resolves the theme's selectable item background so the row shows standard press
        // feedback.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        binding.root.setBackgroundResource(outValue.resourceId)
        // The listener reports the link title, not the category name.
        binding.root.setOnClickListener { onClickListener(linkTitle) }
        if (showDivider) {
            binding.booklibraryuiCategoryListItemDivider.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the divider's space, so row heights match with or
            // without it.
            binding.booklibraryuiCategoryListItemDivider.visibility = View.INVISIBLE
        }

        setIcon(binding, showPlaceholderIcon, categoryName)
    }
}
