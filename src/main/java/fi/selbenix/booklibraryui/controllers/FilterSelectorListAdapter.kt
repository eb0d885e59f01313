/*
 * Shows a list of filters, each row with its icon, title and count, paints the selected filter's
 * row in a different background and reports a tapped row's filter through the constructor
 * callback. setFilters replaces the whole list and the selection together and then redraws every
 * row; until it is first called the list has no rows.
 */
package fi.selbenix.booklibraryui.controllers

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMediaFilterPickerItemBinding

class FilterSelectorListAdapter(
    private val layoutInflater: LayoutInflater,
    private val onClickListener: (Filter) -> Unit,
) : RecyclerView.Adapter<FilterItemViewHolder>() {
    /**
     * Each pair holds a filter and the count shown in its row; null until setFilters runs.
     */
    private var filters: List<Pair<Filter, Int>>? = null
    /**
     * Matched with == against each row's filter to choose that row's background colour.
     */
    private var currentSelection: Filter? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): FilterItemViewHolder {
        val binding =
            BooklibraryuiMediaFilterPickerItemBinding
                .inflate(layoutInflater, parent, false)

        return FilterItemViewHolder(binding)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(
        holder: FilterItemViewHolder,
        position: Int,
    ) {
        // Only the first row gets the top divider; both branches set it because recycled holders
        // keep their old visibility.
        if (position == 0) {
            holder.binding.booklibraryuiFilterItemTopDivider.visibility = View.VISIBLE
        } else {
            holder.binding.booklibraryuiFilterItemTopDivider.visibility = View.GONE
        }
        // Leaves only the divider set when no filters are held, though the item count is then
        // zero.
        val filter = filters?.get(position) ?: return

        holder.binding.booklibraryuiFilterItemIcon.setImageResource(filter.first.imageResourceId)
        holder.binding.booklibraryuiFilterItem.setText(filter.first.titleResourceId)

        if (filter.first == currentSelection) {
            holder.binding.root
                .setBackgroundColor(ColorProvider.filterListItemBackgroundSelectedColor)
        } else {
            holder.binding.root
                .setBackgroundColor(ColorProvider.filterListItemBackgroundColor)
        }

        // Set visible on every bind so the count shows whatever state a recycled row was left in.
        holder.binding.booklibraryuiFilterItemCount.visibility = View.VISIBLE
        holder.binding.booklibraryuiFilterItemCount.text = filter.second.toString()
        // Replaced on each bind so a recycled row reports the filter it now shows, not its earlier
        // one.
        holder.binding.root
            .setOnClickListener {
                onClickListener.invoke(filter.first)
            }
    }

    override fun getItemCount(): Int = filters?.size ?: 0

    fun setFilters(
        filters: List<Pair<Filter, Int>>,
        currentSelection: Filter,
    ) {
        this.filters = filters
        this.currentSelection = currentSelection
        // A full refresh repaints both the previously selected row and the newly selected one.
        notifyDataSetChanged()
    }
}
