package fi.selbenix.maggio.library.ui.config

/**
 * The app config's "library_editions_display_config". The app reads none of its values yet; the
 * object only tells that the config carries one.
 */
class LibraryEditionsDisplayConfig
