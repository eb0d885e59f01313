/*
 * Publishes audiobook playback analytics as in-process broadcasts through LocalBroadcastManager,
 * with one Intent action per event kind. Each public method logs the position and funnels into
 * sendBroadcast, which attaches a guid, an optional trackGuid and the position in milliseconds.
 * The playback methods accept a missing track id and fall back to the guid given at construction.
 * The track methods drop the event with a warning when the id is null.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.common.Log

class PlayerAnalyticsEventBroadcaster(
    context: Context,
    private val guidString: String
) {
    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)

    /**
     * The guid extra holds the track id when one is present and otherwise the constructor guid,
     * and trackGuid is added only for a known track. For example, trackId "t1" gives guid=t1 and
     * trackGuid=t1, while null gives guid=guidString and no trackGuid.
     */
    private fun sendBroadcast(position: Int, trackGuidString: String?, action: String) {
        val intent = Intent(action)
        intent.putExtra("fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.guid", trackGuidString ?: guidString)
        if (trackGuidString != null) intent.putExtra("fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackGuid", trackGuidString)
        intent.putExtra("fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.position", position)
        // Only receivers registered with this same LocalBroadcastManager instance inside the app
        // process get the intent.
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Fires even when trackId is null. Position comes first here, the reverse of the track
     * methods.
     */
    fun sendPlaybackStarted(positionInMs: Int, trackId: String?) {
        val position = positionInMs
        val trackGuidString = trackId
        Log.debug { "Start time: $position" }
        sendBroadcast(position, trackGuidString, "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackStartedEvent")
    }

    fun sendPlaybackProgress(positionInMs: Int, trackId: String?) {
        val position = positionInMs
        val trackGuidString = trackId
        // Progress logs at verbose level, while start and end log at debug.
        Log.verbose { "Position: $position" }
        sendBroadcast(position, trackGuidString, "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackProgressEvent")
    }

    fun sendPlaybackEnded(positionInMs: Int, trackId: String?) {
        val position = positionInMs
        val trackGuidString = trackId
        Log.debug { "End time: $position" }
        sendBroadcast(position, trackGuidString, "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackEndedEvent")
    }

    fun sendTrackPlaybackStarted(trackId: String?, positionInMs: Int) {
        val position = positionInMs
        val trackGuidString = trackId
        // Without a track id nothing is broadcast, and the constructor guid is logged to identify
        // the album.
        if (trackGuidString == null) {
            Log.warn { "No track GUID for album: $guidString" }
            return
        }
        Log.debug { "Start time: $position" }
        sendBroadcast(position, trackGuidString, "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackStartedEvent")
    }

    fun sendTrackPlaybackProgress(trackId: String?, positionInMs: Int) {
        val position = positionInMs
        val trackGuidString = trackId
        if (trackGuidString == null) {
            Log.warn { "No track GUID for album: $guidString" }
            return
        }
        Log.verbose { "Position: $position" }
        sendBroadcast(position, trackGuidString, "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackProgressEvent")
    }

    /**
     * Same null guard as the other track methods; only the action and log text differ.
     */
    fun sendTrackPlaybackEnded(trackId: String?, positionInMs: Int) {
        val position = positionInMs
        val trackGuidString = trackId
        if (trackGuidString == null) {
            Log.warn { "No track GUID for album: $guidString" }
            return
        }
        Log.debug { "End time: $position" }
        sendBroadcast(position, trackGuidString, "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackEndedEvent")
    }
}
