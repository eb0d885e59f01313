package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.rxjava.Observable
import java.net.URL

/**
 * Tells when [NewsFeedsUpdater] has loaded the tab feeds again, and which feeds the tabs show.
 */
class NewsFeedsUpdatesObserver(
    private val userProfile: UserProfile,
    private val preferences: SharedPreferences,
) {
    /** The feed URLs of the app config's news tabs. */
    val feedUrls: List<URL>
        get() = userProfile.tabConfigurations
            ?.mapNotNull { it.newsFeedConfig?.url }
            ?.mapNotNull { runCatching { URL(it) }.getOrNull() }
            .orEmpty()

    /** When the feeds were last loaded, or null when never. */
    val lastUpdate: Long?
        get() = preferences.getLong(KEY_FEEDS_UPDATED_AT, 0L).takeIf { it > 0L }

    /** Emits the update time each time the feeds have been loaded again (not the earlier times). */
    val updates: Observable<Long> = Observable.create { emitter ->
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == KEY_FEEDS_UPDATED_AT) {
                emitter.onNext(prefs.getLong(key, 0L))
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        emitter.setCancellable { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    companion object {
        /** When [NewsFeedsUpdater] last loaded the tab feeds (milliseconds since 1970). */
        const val KEY_FEEDS_UPDATED_AT = "news_feeds_updated_at"
    }
}
