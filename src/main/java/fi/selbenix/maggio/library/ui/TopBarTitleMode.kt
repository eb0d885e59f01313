package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.AppLogoPosition

/**
 * What the top bar shows in its title place.
 */
sealed class TopBarTitleMode {
    data class Logo(val logoPosition: AppLogoPosition) : TopBarTitleMode()
    data class Title(val title: String) : TopBarTitleMode()
    object Back : TopBarTitleMode()
    object Hidden : TopBarTitleMode()
}
