/*
 * Bridges the app's analytics events to the Parse.ly tracker. create reads a "parsely" section
 * from the analytics configuration, onCreate initializes the shared tracker with the site id, and
 * onEvent maps three groups of events to pageview and engagement calls. The handlers use the
 * shared tracker instance, so onCreate must run before events arrive. Most other logger callbacks
 * do nothing, while endSession flushes queued events.
 */
package fi.selbenix.parsely

import android.content.Context
import com.parsely.parselyandroid.ParselyTracker
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventMustacheBodyRenderer
import org.json.JSONObject

class ParselyEventLogger private constructor(
    private val context: Context,
    private val siteId: String,
    private val enabled: Boolean,
    private val articleTrackViewSpec: TrackViewSpec
) : LibraryEventLogger {

    private val renderer = HttpEventMustacheBodyRenderer

    override fun setGlobalAttributes(globalAttributes: JSONObject) {}

    override fun setSignedIn(signedIn: Boolean) {}

    override fun addExternalAttributes(externalAttributes: Map<String, Any>) {}

    override fun removeExternalAttribute(externalAttribute: String) {}

    override fun startSession() {}

    override fun resumeSession() {}

    override fun endSession() {
        ParselyTracker.sharedInstance().flushEventQueue()
    }

    override fun onCreate(context: Context) {
        setupTracker()
    }

    // region Event Logging
    override fun onEvent(event: Event) {
        // A disabled configuration still produces a logger, which then ignores every event.
        if (!enabled) {
            return
        }

        when (event.name) {
            "Article: page view started" -> {
                // The URL comes from a template rendered against the event's attributes; a null or
                // empty result skips tracking entirely.
                val url = renderer.renderTemplate(articleTrackViewSpec.url, event.attributes)
                if (url != null) {
                    if (url.isNotEmpty()) {
                        ParselyTracker.sharedInstance().trackPageview(url)
                        ParselyTracker.sharedInstance().startEngagement(url)
                    }
                }
            }
            "Article: page view", "Did Move To Background" -> {
                // Both an article page view and moving to the background end the current
                // engagement.
                ParselyTracker.sharedInstance().stopEngagement()
            }
            "Section front: open" -> {
                // Section fronts read a ready URL from the attributes instead of a template; a
                // missing or non-string value stops any running engagement instead.
                val url = event.attributes?.get("section.analytics_data.parsely_url") as? String
                if (url != null) {
                    ParselyTracker.sharedInstance().trackPageview(url)
                    ParselyTracker.sharedInstance().startEngagement(url)
                } else {
                    ParselyTracker.sharedInstance().stopEngagement()
                }
            }
        }
    }
    // endregion

    // region Helpers
    private fun setupTracker() {
        // Initializes the shared tracker with the site id; the no-argument sharedInstance calls
        // elsewhere depend on this having run.
        ParselyTracker.sharedInstance(siteId, context)
    }
    // endregion

    // region Nested Types

    data class TrackViewSpec(
        val url: String
    )


    // endregion

    // region Companion Object

    @Suppress("UNCHECKED_CAST")
    companion object {

        fun create(context: Context, config: HttpAnalyticsConfiguration): ParselyEventLogger? {
            // A missing section, site id or article URL makes create return null, so no logger
            // exists; a missing disabled flag means enabled.
            val parsely = config.external?.get("parsely") ?: return null
            val siteId = parsely["site_id"] as? String ?: return null
            val disabled = parsely["disabled"] as? Boolean ?: false
            val trackViewSpec = parseArticleTrackViewSpec(parsely) ?: return null

            return ParselyEventLogger(context, siteId, enabled = !disabled, articleTrackViewSpec = trackViewSpec)
        }

        private fun parseArticleTrackViewSpec(parselySection: Map<String, *>): TrackViewSpec? {
            // Expects the URL template nested as track_view, then article, then url; any level
            // that is absent or of the wrong type yields null.
            val trackView = parselySection["track_view"] as? Map<*, *> ?: return null
            val article = trackView["article"] as? Map<*, *> ?: return null
            val url = article["url"] as? String ?: return null

            return TrackViewSpec(url)
        }
    }
    // endregion
}
