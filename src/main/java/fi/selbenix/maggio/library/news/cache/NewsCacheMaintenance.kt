package fi.selbenix.maggio.library.news.cache

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import kotlin.math.max

/** What the cache keeps: articles and files stored within this time. */
private val NEWS_CACHE_MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(7)

/** How often the cache is vacuumed at most. */
private val NEWS_CACHE_VACUUM_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1)

private const val KEY_NEWS_CACHE_VACUUMED_AT = "news_cache_vacuumed_at"

/**
 * The size images are cached in: the screen's longer side both ways, so a cached image fills the
 * screen in either orientation.
 */
fun maxScreenSizeForNewsCache(context: Context): IntSize {
    val metrics = context.resources.displayMetrics
    val side = max(metrics.widthPixels, metrics.heightPixels)
    return IntSize(side, side)
}

/**
 * Drops what [cache] stored more than a week ago and shrinks its file, at most once a day (the
 * last time is kept in [preferences]); null when it is not time yet.
 */
fun vacuumNewsCache(
    preferences: SharedPreferences,
    cache: NewsCache,
    now: Long = System.currentTimeMillis(),
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
): Job? {
    val lastVacuum = preferences.getLong(KEY_NEWS_CACHE_VACUUMED_AT, 0L)
    if (now - lastVacuum < NEWS_CACHE_VACUUM_INTERVAL_MILLIS) return null
    preferences.edit().putLong(KEY_NEWS_CACHE_VACUUMED_AT, now).apply()
    return scope.launch {
        val removed = cache.vacuum(NEWS_CACHE_MAX_AGE_MILLIS)
        Log.debug { "News cache vacuumed: $removed rows removed" }
    }
}
