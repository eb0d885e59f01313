package fi.selbenix.common.ui.tabbar

/**
 * Whether the book library is on screen: set when the library is shown in a view or its tab is
 * selected or left.
 */
object LibraryVisibilityTracker {
    @Volatile
    private var libraryVisible = false

    @JvmStatic
    fun setLibraryVisible(visible: Boolean) {
        libraryVisible = visible
    }

    @JvmStatic
    fun isLibraryVisible(): Boolean = libraryVisible
}
