package fi.selbenix.maggio.library.ui.config

/**
 * The app config's "navigation_mode": AUTO lets the app choose, WITH_BUTTONS shows the top bar
 * buttons next to the logo.
 */
enum class NavigationMode {
    AUTO,
    WITH_BUTTONS,
}
