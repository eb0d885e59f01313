package fi.selbenix.maggio.library.news.cache

import android.content.SharedPreferences
import fi.selbenix.maggio.library.Provider

/** Vacuums the app's offline news cache (see the other [vacuumNewsCache]); nothing without a cache. */
fun vacuumNewsCache(preferences: SharedPreferences) {
    val cache = Provider.newsCache.get() ?: return
    vacuumNewsCache(preferences, cache)
}
