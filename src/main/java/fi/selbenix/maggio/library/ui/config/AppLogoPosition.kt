package fi.selbenix.maggio.library.ui.config

/**
 * Where the app logo sits in the top bar (app config "applogo_position").
 */
enum class AppLogoPosition {
    LEFT,
    CENTER,
}
