package fi.selbenix.editions.internal.model

/** How the app tells the user about new issues. */
enum class NotificationType {
    ISSUE,
    ALERT,
    UNKNOWN,
}
