/*
 * Turns player start, progress and end callbacks into billing analytics events that go to the ad
 * manager. Book playback is tracked per guid in bookStates: a progress event with the elapsed
 * seconds is sent after each stretch of at least 29999 ms, and again at the end, as long as the
 * interval is over 500 ms. Track playback adds up played time across pauses in trackStates and
 * sends one "song played" event once the total reaches 29999 ms. Every event passes through
 * sendAnalyticsEvent, which drops it when the config flag is off and merges extraAttributes into
 * it.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.rx.subscribeBy
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class BillingAnalyticsLogger (private val adManager: AdManager) : PlayerAnalyticsEventListener {
    private val bookStates: MutableMap<Guid, PlayerAnalyticsState> = mutableMapOf()
    private val trackStates: MutableMap<Guid, PlayerAnalyticsState> = mutableMapOf()
    var extraAttributes: Map<String, Any>? = null
    /**
     * Written only in the metadata lookup's success callback, and read back only when its guid
     * matches the event's guid.
     */
    private var latestMetadata: Metadata? = null // Cached metadata if we play the same guid each time

    companion object {
        private fun sendProgressEvent (logger: BillingAnalyticsLogger,
                                       attributes: JSONObject,
                                       keys: JSONArray,
                                       metadata: Metadata?) {
            // The namespace is "podcast" only when metadata is known and marks a podcast, so a
            // failed lookup (null metadata) is sent as "book".
            logger.sendAnalyticsEvent(if(metadata?.isPodcast == true) "podcast" else "book", attributes, keys)
        }
    }

    private fun checkTrackTimePlayed(time: Int, guid: Guid) {
        // Removing the state makes later progress and end callbacks for this track return early,
        // so it is logged at most once until a new start at time 0.
        if (time >= 29999) {
            this.logTrackPlayedEvent(guid)
            this.trackStates.remove(guid)
        }
    }

    private val sendAudioBillingEvents: Boolean
        get () {
            // Read again for every event, and a missing store or config counts as disabled.
            val appConfigStore = Provider.appconfigStore.get() as AppconfigStore<BooksConfig>?
            return appConfigStore?.appconfig?.sendAudioBillingEvents ?: false
        }

    private fun logProgressEvent (guid: Guid, time: Int) {
        // Intervals of 500 ms or less are dropped without any event.
        if (time <= 500) { return }

        Log.debug { "guid: " + guid + ", duration: " + (time/1000F) + " seconds" }
        // For example, 30499 ms rounds to 30 seconds and 30500 ms to 31.
        val seconds = (time / 1000F).roundToInt()
        val keys = JSONArray()
        keys.put("audio")
        keys.put("progress")
        val attributes = JSONObject()
        attributes.put("guid", guid.toString())
        attributes.put("seconds", seconds)

        val cachedMetadata = this.latestMetadata
        if (cachedMetadata != null) {
            // Only use cache if it's the last played guid
            val metadata: Metadata? = if (cachedMetadata.guid == guid) cachedMetadata else null
            if (metadata != null) {
                sendProgressEvent(this, attributes, keys, metadata)
                return
            }
        }

        // On a cache miss the event waits for an asynchronous metadata lookup, and it is still
        // sent with a null metadata if the lookup fails.
        Provider.bookMetadataProvider.single
            .flatMap { metadataProvider ->
                metadataProvider.anySourceMetadata(guid)
            }
            .subscribeBy(
                onError = {
                    sendProgressEvent(this, attributes, keys, null)
                },
                onSuccess = { (metadata) ->
                    this.latestMetadata = metadata
                    sendProgressEvent(this, attributes, keys, metadata)
                }
            )
    }

    private fun logTrackPlayedEvent (guid: Guid) {
        Log.debug { guid.toString() }
        val keys = JSONArray()
        keys.put("song")
        keys.put("played")
        val attributes = JSONObject()
        attributes.put("guid", guid.toString())

        sendAnalyticsEvent("book", attributes, keys)
    }

    private fun sendAnalyticsEvent (namespace: String, attributes: JSONObject, keys: JSONArray) {
        if (!this.sendAudioBillingEvents) { return }

        val extra = this.extraAttributes
        extra?.let { extra ->
            for (key: String in extra.keys) {
                // JSONObject.put replaces existing keys, so an extra attribute named "guid" or
                // "seconds" overwrites the event's own value.
                attributes.put(key, extra[key])
            }
        }

        this.adManager.addAnalyticsEvent(namespace, keys, attributes)
    }

    // PlayerAnalyticsEventListener

    override fun onDidEndPlayback (guid: Guid, time: Int) {
        Log.verbose { "time: " + time + ", guid: " + guid }
        // An end with no matching start is ignored, and the interval logged here covers only the
        // time since the last progress checkpoint.
        val state = this.bookStates[guid] ?: return
        if (state.hasStartTime) {
            this.logProgressEvent(guid, time - state.startTime)
            state.startTime = -1
        }
        this.bookStates.remove(guid)
    }

    override fun onDidEndTrackPlayback (trackGuid: Guid, time: Int) {
        Log.debug { "track: " + trackGuid + ", time: " + time }
        val state = this.trackStates[trackGuid] ?: return
        if (state.hasStartTime) {
            val previousTimePlayed = state.timePlayed
            // For example, 20000 ms played, then a resume at 50000 and an end at 60000 gives 20000
            // + 10000 = 30000, which reaches the threshold.
            state.timePlayed = time - state.startTime + previousTimePlayed
            state.startTime = -1
            this.checkTrackTimePlayed(state.timePlayed, trackGuid)
        }
    }

    override fun onDidStartPlayback (guid: Guid, time: Int) {
        Log.verbose { "time: " + time + ", guid: " + guid }
        this.bookStates[guid] = PlayerAnalyticsState(time)
    }

    override fun onDidStartTrackPlayback (trackGuid: Guid, time: Int) {
        Log.debug { "track: " + trackGuid + ", start time: " + time }
        // A start at time 0 counts as a fresh play: every other track's state is discarded and
        // counting starts from zero.
        if (time == 0) {
            this.trackStates.clear()
            this.trackStates[trackGuid] = PlayerAnalyticsState(time, 0)
            return
        }

        val state: PlayerAnalyticsState? = this.trackStates[trackGuid]
        // Resuming needs an existing state, so a track never started at 0, or one already logged
        // and removed, is not timed.
        if (state == null) {
            Log.debug { "No existing state or track already played for track: " + trackGuid }
            return
        }
        state.startTime = time
    }

    override fun onPlaybackDidProgress (guid: Guid, time: Int) {
        val state = this.bookStates[guid] ?: return
        // For example, with start 1000, progress at 31000 logs 30 seconds and moves the checkpoint
        // to 31000, so the next event needs time of at least 60999.
        if (state.hasStartTime && time >= state.startTime + 29999) {
            this.logProgressEvent(guid, time - state.startTime)
            state.startTime = time
        }
    }

    override fun onTrackPlaybackDidProgress (trackGuid: Guid, time: Int) {
        val state = this.trackStates[trackGuid] ?: return
        if (state.hasStartTime) {
            // The total is only checked and not stored, so startTime stays in place and the end
            // callback still adds the full interval.
            val timePlayed = state.timePlayed + time - state.startTime
            this.checkTrackTimePlayed(timePlayed, trackGuid)
        }
    }
}
