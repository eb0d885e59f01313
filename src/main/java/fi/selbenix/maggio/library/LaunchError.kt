package fi.selbenix.maggio.library

/**
 * Why the launch could not complete; [code] is shown to the user on the launch screen.
 */
enum class LaunchError(val code: String) {
    APP_CONFIG("appconfig"),
    APP_CONFIG_404("appconfig-404"),
    UNKNOWN("unknown"),
}
