package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Tells the analytics the analytics data of the screen the user came from: when the user goes to
 * a screen, the data of the screen before it is set as external attributes, each key prefixed
 * with [PREFIX] (and the earlier ones removed).
 *
 * @property currentSectionFrontAnalyticsData The data of the section front shown under the
 * article pages, for when the user goes back to it.
 */
class PreviousScreenAnalyticsDataTracker(private val analytics: LibraryAnalytics) {
    private var currentScreenAnalyticsData: Map<String, Any>? = null
    private var reportedKeys: Set<String> = emptySet()

    var currentSectionFrontAnalyticsData: Map<String, Any>? = null

    init {
        PreviousScreenAnalyticsDataTrackerHolder.tracker = this
    }

    @Synchronized
    fun userDidNavigateToScreenWithAnalyticsData(analyticsData: Map<String, Any>?) {
        reportedKeys.forEach { analytics.removeExternalAttribute(it) }
        val previous = currentScreenAnalyticsData.orEmpty().mapKeys { PREFIX + it.key }
        if (previous.isNotEmpty()) analytics.addExternalAttributes(previous)
        reportedKeys = previous.keys
        currentScreenAnalyticsData = analyticsData
    }

    companion object {
        const val PREFIX = "previous_screen."
    }
}

/** The tracker of the running app instance (the last one made); null before the app is set up. */
object PreviousScreenAnalyticsDataTrackerHolder {
    @Volatile
    var tracker: PreviousScreenAnalyticsDataTracker? = null
        internal set
}
