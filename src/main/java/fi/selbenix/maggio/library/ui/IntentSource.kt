package fi.selbenix.maggio.library.ui

/**
 * What started the library activity with an intent: a notification or a universal link.
 */
enum class IntentSource {
    NOTIFICATION,
    UNIVERSAL_LINK,
}
