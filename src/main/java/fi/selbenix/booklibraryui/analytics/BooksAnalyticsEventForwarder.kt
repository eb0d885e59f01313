/*
 * Adapts the LibraryEventLogger interface to a single BooksAnalyticsEventListener. Each event
 * given to onEvent is handed on unchanged, while session, sign-in, attribute and onCreate calls
 * are accepted and discarded.
 */
package fi.selbenix.booklibraryui.analytics

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import org.json.JSONObject

class BooksAnalyticsEventForwarder(
    private val listener: BooksAnalyticsEventListener,
) : LibraryEventLogger {

    /**
     * Attributes are not stored, so they never reach the listener.
     */
    override fun addExternalAttributes(externalAttributes: MutableMap<String, Any>) = Unit
    override fun removeExternalAttribute(externalAttribute: String) = Unit

    override fun onCreate(context: Context?) = Unit
    override fun onEvent(event: Event) {
        listener.onAnalyticsEvent(event)
    }

    override fun startSession() = Unit
    override fun endSession() = Unit
    override fun resumeSession() = Unit

    override fun setGlobalAttributes(attributes: JSONObject?) = Unit
    override fun setSignedIn(signedIn: Boolean) = Unit
}
