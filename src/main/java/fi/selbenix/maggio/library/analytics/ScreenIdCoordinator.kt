package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.AnalyticsEventDecorator
import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

/**
 * Follows the screen the user sees (as a ScreenTracker listener) and gives each event the screen's
 * name and an id of this showing of it ("Screen", "ScreenId"); none before the first screen.
 */
class ScreenIdCoordinator : ScreenTracker.Listener, AnalyticsEventDecorator {
    @Volatile
    private var screen: Pair<String, String>? = null

    override fun currentScreenChanged(screenName: String) {
        screen = screenName to UUID.randomUUID().toString()
    }

    override fun decorate(event: Event) {
        val (name, id) = screen ?: return
        event.setAttribute("Screen", name)
        event.setAttribute("ScreenId", id)
    }
}
