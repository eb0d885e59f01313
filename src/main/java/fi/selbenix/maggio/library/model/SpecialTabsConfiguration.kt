package fi.selbenix.maggio.library.model

/**
 * The app config's settings of the app's special tabs.
 */
class SpecialTabsConfiguration
