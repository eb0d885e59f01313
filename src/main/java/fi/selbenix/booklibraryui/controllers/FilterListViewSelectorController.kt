package fi.selbenix.booklibraryui.controllers

import android.view.View
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMediaFilterPickerItemBinding
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import java.util.UUID

/**
 * The filter selector for more than three filters: a row ([view], a filter picker item) showing
 * the filter in use; [showSelectorView] opens the page listing the filters
 * (FilterSelectorFragment), whose choice is kept in [selections] under [uuid].
 */
class FilterListViewSelectorController(private val view: View, private val uuid: UUID) : FilterSelector {

    private var filters: List<Filter> = emptyList()

    override var currentSelection: Filter? = selections[uuid]
        private set

    override fun verifyCurrentFilterSelection() {
        val selection = selections[uuid]
        if (selection != null && selection != currentSelection) {
            currentSelection = selection
            updateView()
        }
    }

    fun updateView() {
        val filter = currentSelection ?: filters.firstOrNull() ?: Filter.ALL
        val binding = BooklibraryuiMediaFilterPickerItemBinding.bind(view)
        binding.booklibraryuiFilterItemIcon.setImageResource(filter.imageResourceId)
        binding.booklibraryuiFilterItem.setText(filter.titleResourceId)
        binding.booklibraryuiFilterItemCount.visibility = View.GONE
        binding.booklibraryuiFilterItemTopDivider.visibility = View.GONE
    }

    fun showSelectorView(filters: List<Filter>) {
        this.filters = filters
        val current = currentSelection ?: filters.firstOrNull() ?: return
        openFragmentInCurrentBookLibraryTab(FilterSelectorFragment.create(filters, uuid, current))
    }

    companion object {
        /** The filter chosen on the filter selector page, by the selector's uuid. */
        val selections: MutableMap<UUID, Filter> = HashMap()
    }
}
