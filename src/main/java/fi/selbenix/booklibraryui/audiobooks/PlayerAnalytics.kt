package fi.selbenix.booklibraryui.audiobooks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Guid
import java.util.concurrent.Executor

/** Player analytics: playback of a book (album) and of its tracks; times are positions in ms. */
interface PlayerAnalyticsEventListener {
    fun onDidStartPlayback(guid: Guid, time: Int)

    fun onDidEndPlayback(guid: Guid, time: Int)

    fun onPlaybackDidProgress(guid: Guid, time: Int)

    fun onDidStartTrackPlayback(trackGuid: Guid, time: Int)

    fun onDidEndTrackPlayback(trackGuid: Guid, time: Int)

    fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int)
}

/** Where a listener's playing span started (-1: not playing) and how long was played before it. */
class PlayerAnalyticsState(var startTime: Int, var timePlayed: Int = 0) {
    val hasStartTime: Boolean
        get() = startTime >= 0
}

/** Hands every event on to each added listener. */
class PlayerAnalyticsEventMultiListener : PlayerAnalyticsEventListener {
    private val listeners = LinkedHashSet<PlayerAnalyticsEventListener>()

    /** Extra attributes that the analytics loggers add to their events. */
    var analyticsExtraAttributes: Map<String, Any>? = null
        private set

    fun addListener(listener: PlayerAnalyticsEventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PlayerAnalyticsEventListener) {
        listeners.remove(listener)
    }

    fun setAnalyticsExtraAttributes(attributes: Map<String, Any>?) {
        analyticsExtraAttributes = attributes
    }

    private fun each(block: (PlayerAnalyticsEventListener) -> Unit) = listeners.toList().forEach(block)

    override fun onDidStartPlayback(guid: Guid, time: Int) = each { it.onDidStartPlayback(guid, time) }

    override fun onDidEndPlayback(guid: Guid, time: Int) = each { it.onDidEndPlayback(guid, time) }

    override fun onPlaybackDidProgress(guid: Guid, time: Int) = each { it.onPlaybackDidProgress(guid, time) }

    override fun onDidStartTrackPlayback(trackGuid: Guid, time: Int) = each { it.onDidStartTrackPlayback(trackGuid, time) }

    override fun onDidEndTrackPlayback(trackGuid: Guid, time: Int) = each { it.onDidEndTrackPlayback(trackGuid, time) }

    override fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int) = each { it.onTrackPlaybackDidProgress(trackGuid, time) }
}

/**
 * Receives the local broadcasts of [PlayerAnalyticsEventBroadcaster] (sent by the player service)
 * and hands them, on the main thread executor, to [listener].
 */
class PlayerAnalyticsEventReceiver(
    context: Context,
    private val mainThreadExecutor: Executor,
    private val listener: PlayerAnalyticsEventListener,
) : BroadcastReceiver() {
    init {
        val filter = IntentFilter()
        ACTIONS.forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val position = intent.getIntExtra("$PREFIX.position", 0)
        val guid = Guid.newGuid(intent.getStringExtra("$PREFIX.guid")) ?: return
        val trackGuid = Guid.newGuid(intent.getStringExtra("$PREFIX.trackGuid"))
        val action = intent.action
        mainThreadExecutor.execute {
            when (action) {
                "$PREFIX.playbackStartedEvent" -> listener.onDidStartPlayback(guid, position)
                "$PREFIX.playbackProgressEvent" -> listener.onPlaybackDidProgress(guid, position)
                "$PREFIX.playbackEndedEvent" -> listener.onDidEndPlayback(guid, position)
                "$PREFIX.trackPlaybackStartedEvent" -> trackGuid?.let { listener.onDidStartTrackPlayback(it, position) }
                "$PREFIX.trackPlaybackProgressEvent" -> trackGuid?.let { listener.onTrackPlaybackDidProgress(it, position) }
                "$PREFIX.trackPlaybackEndedEvent" -> trackGuid?.let { listener.onDidEndTrackPlayback(it, position) }
            }
        }
    }

    private companion object {
        const val PREFIX = "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver"
        val ACTIONS = listOf(
            "$PREFIX.playbackStartedEvent",
            "$PREFIX.playbackProgressEvent",
            "$PREFIX.playbackEndedEvent",
            "$PREFIX.trackPlaybackStartedEvent",
            "$PREFIX.trackPlaybackProgressEvent",
            "$PREFIX.trackPlaybackEndedEvent",
        )
    }
}

/**
 * Calls [onProgress] on each progress and end of playback while the player of the book [guid] is
 * listening (one player at a time). The events name a track rather than the book when the book is
 * music or has per-track metadata, so every progress event counts.
 */
class PlayerProgressAnalyticsEventReceiver(
    private val guid: Guid,
    private val onProgress: () -> Unit,
) : PlayerAnalyticsEventListener {
    override fun onDidStartPlayback(guid: Guid, time: Int) {}

    override fun onDidEndPlayback(guid: Guid, time: Int) = onProgress()

    override fun onPlaybackDidProgress(guid: Guid, time: Int) = onProgress()

    override fun onDidStartTrackPlayback(trackGuid: Guid, time: Int) {}

    override fun onDidEndTrackPlayback(trackGuid: Guid, time: Int) = onProgress()

    override fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int) = onProgress()

    override fun toString(): String = "PlayerProgressAnalyticsEventReceiver($guid)"
}
