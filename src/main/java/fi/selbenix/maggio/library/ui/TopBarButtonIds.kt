package fi.selbenix.maggio.library.ui

/**
 * The top bar's button identifiers. Toggle buttons show one image when on and another when off.
 */
object TopBarButtonIds {
    const val SEARCH = "Search"
    const val NOTIFICATIONS = "Notifications"
    const val SETTINGS = "Settings"
    const val SHARE = "Share"
    const val BOOKMARK = "Bookmark"
    const val DOWNLOADS = "Downloads"

    private val toggleButtons = setOf(BOOKMARK)

    @JvmStatic
    fun isToggleButton(buttonId: String): Boolean = buttonId in toggleButtons
}
