package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.AnalyticsEventDecorator
import java.util.UUID

/**
 * Gives each event the id of the analytics session it belongs to ("SessionId"); a session starts
 * with the app's first event and again after startNewSession.
 */
class AnalyticsSessionIdCoordinator : AnalyticsEventDecorator {
    @Volatile
    var sessionId: String = UUID.randomUUID().toString()
        private set

    fun startNewSession() {
        sessionId = UUID.randomUUID().toString()
    }

    override fun decorate(event: Event) {
        event.setAttribute("SessionId", sessionId)
    }
}
