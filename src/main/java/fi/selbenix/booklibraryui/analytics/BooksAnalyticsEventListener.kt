package fi.selbenix.booklibraryui.analytics

import fi.selbenix.common.analytics.Event

/** The host's listener of the book library's analytics events. */
interface BooksAnalyticsEventListener {
    fun onAnalyticsEvent(event: Event) {}
}
