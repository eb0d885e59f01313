/*
 * Logs a category-open event, passing the category both as a single attribute and as a one-element
 * path; nothing is sent without a logger.
 */
package fi.selbenix.booklibraryui.analytics

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.analytics.Event

internal object EventLoggingHelper {
    private val eventLogger = Provider.eventLogger

    fun didOpenCategory(category: String) {
        eventLogger.get { it.value?.onEvent(Event.create("Did open book category").apply {
            setAttribute("BookCategory", category)
            setAttribute("BookCategoryPath", listOf(category))
        }) }
    }
}
