package fi.selbenix.maggio.library.ui.view

/**
 * Scrolls the library page on screen back to its top (e.g. on a tap of the app logo).
 */
fun interface LibraryPageScroller {
    fun scrollCurrentPageToTop()
}
