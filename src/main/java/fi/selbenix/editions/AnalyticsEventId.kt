package fi.selbenix.editions

/** The reader events editions report to its [AnalyticsListener]. */
enum class AnalyticsEventId {
    EVENT_DID_OPEN_EDITION,
    EVENT_DID_NAVIGATE_TO_PAGE,
    EVENT_DID_DESTROY_READING_ACTIVITY,
}
