package fi.selbenix.maggio.library.ui

/**
 * A tab page whose content can be scrolled back to the top, e.g. when its tab is tapped again.
 */
interface ScrollableFragment {
    fun resetScroll()

    /**
     * Whether the page shows any items; pages that don't know answer true.
     */
    fun viewContainsItems(): Boolean = true
}
