package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event

/**
 * Writes the analytics events that a web page (a purchase flow page) sends through its JavaScript
 * bridge: the event's name, its value, and the article the page was opened for, if any.
 */
class WebViewHttpEventProcessor {
    fun processEvent(eventName: String?, eventValue: String?, publisherId: String?, contentHash: String?) {
        if (eventName.isNullOrEmpty()) {
            Log.warn("Web view event without a name dropped")
            return
        }
        val event = Event.create(eventName)
        eventValue?.let { event.setAttribute("Value", it) }
        publisherId?.let { event.setAttribute("PublisherId", it) }
        contentHash?.let { event.setAttribute("ContentHash", it) }
        LibraryAnalytics.write(event)
    }
}
