package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The offline news cache as the settings page works it: download the news for offline reading
 * now ([lifecycle]), or empty the cache. [state] tells how the last request went.
 */
class SettingsNewsCache(
    private val scope: CoroutineScope,
    private val analytics: LibraryAnalytics,
    private val cache: NewsCache,
    private val lifecycle: ManualNewsOfflinePrecacher,
) {
    sealed class State {
        object Idle : State()
        data class Downloading(val done: Int, val total: Int) : State()
        data class Downloaded(val articleCount: Int) : State()
        data class Failed(val error: Throwable) : State()
        object Cleared : State()
    }

    private val mutableState = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = mutableState.asStateFlow()

    private var download: Job? = null

    /** Downloads the tab feeds' articles for offline reading (a download already running goes on). */
    fun downloadForOffline(): Job {
        download?.takeIf { it.isActive }?.let { return it }
        analytics.write(Event.create("News Offline Download Started"))
        mutableState.value = State.Downloading(0, 0)
        return scope.launch {
            mutableState.value = try {
                State.Downloaded(lifecycle.precache { done, total -> mutableState.value = State.Downloading(done, total) })
            } catch (e: Exception) {
                Log.warn("Offline news download failed: $e")
                State.Failed(e)
            }
        }.also { download = it }
    }

    /** Removes everything the cache holds. */
    fun clear(): Job = scope.launch {
        download?.cancel()
        val removed = cache.vacuum(0L)
        analytics.write(Event.create("News Offline Cache Cleared"))
        Log.debug { "News offline cache cleared ($removed rows)" }
        mutableState.value = State.Cleared
    }
}
