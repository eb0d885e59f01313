/*
 * Fans each LibraryEventLogger call out to a fixed collection of loggers, so callers can treat
 * several loggers as one. Every method passes the same argument objects to each logger in the
 * collection's iteration order. With an empty collection, every call does nothing.
 */
package fi.selbenix.booklibraryui.analytics

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import org.json.JSONObject

class BooksMultiAnalytics(
    private val loggers: Collection<LibraryEventLogger>
) : LibraryEventLogger {

    /**
     * The one map instance is handed to every logger in turn.
     */
    override fun addExternalAttributes(externalAttributes: MutableMap<String, Any>) {
        loggers.forEach {
            it.addExternalAttributes(externalAttributes)
        }
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        loggers.forEach {
            it.removeExternalAttribute(externalAttribute)
        }
    }

    override fun onCreate(context: Context?) {
        loggers.forEach {
            it.onCreate(context)
        }
    }

    /**
     * A logger that throws ends the loop, so the loggers after it miss the event and the exception
     * reaches the caller.
     */
    override fun onEvent(event: Event) {
        loggers.forEach {
            it.onEvent(event)
        }
    }

    override fun startSession() {
        loggers.forEach {
            it.startSession()
        }
    }

    override fun endSession() {
        loggers.forEach {
            it.endSession()
        }
    }

    override fun resumeSession() {
        loggers.forEach {
            it.resumeSession()
        }
    }

    override fun setGlobalAttributes(attributes: JSONObject?) {
        loggers.forEach {
            it.setGlobalAttributes(attributes)
        }
    }

    override fun setSignedIn(signedIn: Boolean) {
        loggers.forEach {
            it.setSignedIn(signedIn)
        }
    }
}
