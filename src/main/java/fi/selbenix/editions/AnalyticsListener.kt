package fi.selbenix.editions

/** Receives the reader's analytics events. */
interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}
