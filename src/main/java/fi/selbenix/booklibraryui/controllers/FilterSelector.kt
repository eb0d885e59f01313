package fi.selbenix.booklibraryui.controllers

/** A control where the user picks the [Filter] of a book list. */
interface FilterSelector {
    /** The filter in use, or null when none is picked. */
    val currentSelection: Filter?

    /** Brings [currentSelection] in line with what the control shows (e.g. after the view was restored). */
    fun verifyCurrentFilterSelection()

    interface SelectionListener {
        fun onSelectionDidChange(filter: Filter)
    }
}
