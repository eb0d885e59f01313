package fi.selbenix.booklibraryui.controllers

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.Disposable
import info.hoang8f.android.segmented.SegmentedGroup

/**
 * A Filter Selection controller that displays a custom segmented control.
 */
class FilterRadioGroupSelectorController(
    // The segmented control.
    private val radioGroup: RadioGroup,
    // The listener that will be notified of state changes.
    selectionListener: FilterSelector.SelectionListener,
    // The list of Filters that are displayed.
    private val filters: List<Filter>,
    // The Filter that is initially selected.
    filter: Filter? = null
) : FilterSelector {
    // The currently visible and used filter.
    override var currentSelection = filter ?: Filter.ALL
        private set
    // The delegate for reporting user actions.
    private var selectionListener = selectionListener

    // The actual implementation of the segmented control
    private val segmentedControlController: SegmentedControlController

    private var colorUpdateDisposable: Disposable? = null

    init {
        // Only two or three segments are supported, and the click mapping below reads filters[1]
        // and filters[2] by position.
        RAssert.assert(filters.size == 2 || filters.size == 3)
        val buttonAll = radioGroup.findViewById<View>(R.id.segmentedControlButtonAllBooks) as RadioButton
        val buttonFiltered = radioGroup.findViewById<View>(R.id.segmentedControlButtonAllBooksFiltered) as RadioButton
        // The middle button's label depends only on filters[1]. Any filter other than
        // CURRENTLY_READING gets the audiobooks label.
        if (filters[1] == Filter.CURRENTLY_READING) {
            buttonFiltered.text = radioGroup.resources.getString(R.string.booklibraryui_segmented_control_library_currently_reading)
        } else {
            buttonFiltered.text = radioGroup.resources.getString(R.string.booklibraryui_segmented_control_library_audiobooks)
        }

        val buttons = mutableListOf(buttonAll, buttonFiltered)
        // The downloaded button is used only with three filters. With two it stays null, so a
        // DOWNLOADED selection falls back to buttonAll.
        val buttonDownloaded = if ((filters.size == 3)) {
            (radioGroup.findViewById<View>(R.id.segmentedControlButtonDownloaded) as RadioButton).also {
                buttons.add(it)
            }
        } else {
            null
        }
        // A null result falls back to buttonAll. This covers DOWNLOADED with only two filters and
        // any unexpected filter.
        val selectedButton = when (currentSelection) {
            Filter.ALL -> {
                buttonAll
            }
            Filter.AUDIOBOOKS, Filter.CURRENTLY_READING -> {
                buttonFiltered
            }
            Filter.DOWNLOADED -> {
                buttonDownloaded
            }
            else -> {
                RAssert.fail { "Unexpected filter in list of filters: $currentSelection" }
                null
            }
        } ?: buttonAll
        segmentedControlController = SegmentedControlController(
            buttons = buttons,
            selectedButton = selectedButton,
            // Maps the clicked RadioButton to the Filter at the same position.
            selectedTransform = { selected ->
                when (selected) {
                    // Each button maps to the filter at its list position, not to a fixed Filter
                    // value.
                    buttonAll -> changeSelection(filters[0])
                    buttonFiltered -> changeSelection(filters[1])
                    buttonDownloaded -> changeSelection(filters[2])
                }
            }
        )
        // Colors are applied once now and again on every ColorProvider update, until onDestroyView
        // disposes the subscription.
        if (radioGroup is SegmentedGroup) {
            updateSegmentedGroupColors()
            colorUpdateDisposable = ColorProvider.colorsUpdated.subscribeBy { _ ->
                updateSegmentedGroupColors()
            }
        }
    }

    /**
     * Changes the selected Filter and notifies the listener if necessary.
     */
    private fun changeSelection(newSelection: Filter) {
        // The listener fires only on an actual change, so clicking the already selected segment
        // does nothing.
        if (currentSelection != newSelection) {
            currentSelection = newSelection
            selectionListener.onSelectionDidChange(newSelection)
        }
    }

    /**
     * Update the colors of the segmented group, if necessary.
     */
    private fun updateSegmentedGroupColors() {
        val radioGroup = radioGroup
        if (radioGroup is SegmentedGroup) {
            radioGroup.setTintColor(ColorProvider.segmentedControlTintColor)
        }
    }

    /**
     * Should be invoked by the owner upon destruction.
     */
    fun onDestroyView() {
        colorUpdateDisposable?.dispose()
        colorUpdateDisposable = null
    }

    /**
     * Verify that the current selection matches the internally selected radio button.
     */
    override fun verifyCurrentFilterSelection() {
        // This resyncs currentSelection from the checked button without notifying the listener.
        when (radioGroup.checkedRadioButtonId) {
            R.id.segmentedControlButtonAllBooks -> {
                currentSelection = Filter.ALL
            }
            R.id.segmentedControlButtonAllBooksFiltered -> {
                // The middle button means AUDIOBOOKS whenever the list contains it, and
                // CURRENTLY_READING otherwise.
                currentSelection = if (filters.contains(Filter.AUDIOBOOKS)) {
                    Filter.AUDIOBOOKS
                } else {
                    Filter.CURRENTLY_READING
                }
            }
            R.id.segmentedControlButtonDownloaded -> {
                currentSelection = Filter.DOWNLOADED
            }
            else -> {
                RAssert.fail { "Unknown id" }
                currentSelection = Filter.ALL
            }
        }
    }
}
