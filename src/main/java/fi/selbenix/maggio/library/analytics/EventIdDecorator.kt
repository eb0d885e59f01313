/*
 * Stamps an event with a fresh random UUID under EventId so each written event carries its own
 * identifier.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import java.util.UUID

internal object EventIdDecorator {
    fun decorateEvent(event: Event) {
        val uuid = UUID.randomUUID()
        event.setAttribute("EventId", uuid.toString())
    }
}
