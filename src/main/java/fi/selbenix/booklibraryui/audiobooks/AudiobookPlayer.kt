/*
 * Drives playback of one audiobook through a media session: in init it connects a
 * MediaBrowserCompat to AudiobookPlayerService, and once connected it wraps the session token in a
 * MediaControllerCompat. Playback starts only when three things are all present: a request via
 * prepareForPlayback, a resolved start position and a connected controller. Each of these events
 * retries prepareForPlaybackIfNeeded, so they may arrive in any order. Controller callbacks track
 * the current TOC entry, recompute durations, persist the position and fan events out to
 * listeners. invalidate tears everything down for good, after which the guarded commands return
 * early.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.disposables.Disposable

/**
 * startAt, when given, overrides both the music default and the persisted position. metadata is
 * sent with every startplayback action and is replaced by TOC updates that carry new metadata.
 */
@Suppress("LongParameterList")
class AudiobookPlayer(
    private val library: AudiobookLibrary,
    private val context: Context,
    internal val audiobook: Audiobook,
    startAt: Position? = null,
    private var metadata: PlaybackMetadata,
) {

    /**
     * Kind.MUSIC forces the beginning as the start position and the default playback speed,
     * ignoring stored values.
     */
    internal val kind: Kind? get() = audiobook.kind

    val guid: Guid = audiobook.guid

    /**
     * Set from generateToc in init, so it is non-null from then on; only tocUpdated replaces it.
     */
    internal var toc: Toc? = null
        private set
    /**
     * Stays null while the stored position is being read, which blocks preparation until the read
     * callback fills it in.
     */
    private var startPosition: Position? = null

    private val preferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)

    private val positionPersister = library.playingPositionPersister

    private val sleepTimerHandler = TimerHandler()

    /**
     * Null before the browser connects and after invalidate; every transport call goes through ?.,
     * so commands issued then are silently dropped.
     */
    private var mediaController: MediaControllerCompat? = null

    internal var currentTocEntry: TocEntry? = null
        private set
    /**
     * Holds the raw track number from session metadata; tocUpdated remaps currentTocEntry but
     * leaves this index unchanged.
     */
    var currentTocEntryIndex: Int? = null
        private set

    /**
     * Its callback persists the position; it is registered in init and removed in invalidate.
     */
    private val progressEventReceiver = PlayerProgressAnalyticsEventReceiver(audiobook.guid) { storePlayingPosition() }

    /**
     * These stay -1 until updateDurations runs with a known current entry; storePlayingPosition
     * treats a total of 0 or less as progress 0.
     */
    var totalDuration = -1
        private set
    var previousTocEntriesDuration = -1
        private set
    var remainingTocEntriesDuration = -1
        private set

    /**
     * Never reset once set, so an invalidated player cannot be reused.
     */
    internal var invalidated = false
        private set

    interface Listener {

        fun onPresentationMetadataReceived(toc: Toc)

        fun onPlaybackStateChanged(state: PlaybackStateCompat?)

        fun onMetadataChanged(metadata: MediaMetadataCompat?)

        fun onTocEntry(tocEntry: TocEntry?)

        fun onTocUpdated(toc: Toc)

        fun onPositionStored(audiobookPosition: Position)

        fun onSleepTimerUpdated(timeRemaining: Long?)

        fun onUserVisibleError(error: AudiobookPlayerError)

        fun onConnectionUpdate(connectionAvailable: Boolean, error: PlaybackConnectionMonitor.ErrorReason?)

        fun onPlayerInvalidated()
    }

    /**
     * Insertion order decides notification order, and adding the same listener twice has no
     * effect.
     */
    private val listeners: MutableSet<Listener> = LinkedHashSet()

    /**
     * Set only when a startplayback action is actually sent, so a preparation attempt without a
     * controller can be retried later.
     */
    private var playerPrepared = false

    private var playerShouldPrepare = false

    /**
     * Defaults to true and is reset to true after each send, so only the preparation it was passed
     * with can start paused.
     */
    private var playbackShouldStart = true

    private fun listeners(function: (listener: Listener) -> Unit) {
        // Iterates a copy so a listener can add or remove listeners from inside its callback.
        for (listener in listeners.toSet()) {
            function(listener)
        }
    }

    /**
     * Only a successful connection moves playback forward; suspension and failure are just logged.
     */
    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            onMediaBrowserConnected()
        }

        override fun onConnectionSuspended() {
            Log.error("")
        }

        override fun onConnectionFailed() {
            Log.error("")
        }
    }

    private val controllerCallback = object : MediaControllerCompat.Callback() {

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            // The position is stored first, so listeners receive onPositionStored before
            // onPlaybackStateChanged.
            storePlayingPosition()
            listeners { it.onPlaybackStateChanged(state) }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // Null metadata yields -1, which skips the entry update but still refreshes durations
            // below.
            val trackNumber = (metadata?.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) ?: -1L).toInt()
            if (trackNumber != -1) {
                // getOrNull turns an out-of-range track number into a null entry, while the index
                // still records that number.
                currentTocEntry = toc?.entries?.getOrNull(trackNumber)
                currentTocEntryIndex = trackNumber
                listeners { it.onTocEntry(currentTocEntry) }
            }
            updateDurations()
            listeners { it.onMetadataChanged(metadata) }
            storePlayingPosition()
        }

        override fun onSessionEvent(event: String?, extras: Bundle?) {
            val exceptionMessage = extras?.getString("exceptionmessage")
            val exceptionClassName = extras?.getString("exceptionclassname")
            // Events are matched by name; any other event is ignored.
            when (event) {
                "drmerror" -> {
                    extras.sendErrorReport(
                        this@AudiobookPlayer,
                        exceptionMessage,
                        exceptionClassName,
                        message = "Unexpected error from audio player",
                    )
                    listeners {
                        it.onUserVisibleError(AudiobookPlayerError.General(exceptionMessage ?: "Unknown error"))
                    }
                }
                "connectionupdate" -> {
                    // Missing extras count as a working connection.
                    val connectionAvailable = extras?.getBoolean("connectionavailable") ?: true
                    // The reason is parsed only when the connection is down; an unknown enum name
                    // is logged and becomes null.
                    val connectionErrorReason = extras?.let {
                        if (connectionAvailable) {
                            null
                        } else {
                            it.getString("connectionerrorreason")?.let { reason ->
                                runCatching {
                                    PlaybackConnectionMonitor.ErrorReason.valueOf(reason)
                                }.onFailure {
                                    Log.warn(it)
                                }.getOrNull()
                            }
                        }
                    }
                    listeners { it.onConnectionUpdate(connectionAvailable, connectionErrorReason) }
                }
            }
        }

        private fun Bundle?.sendErrorReport(
            player: AudiobookPlayer,
            exceptionMessage: String?,
            exceptionClassName: String?,
            message: String,
        ) {
            val errorSource = this?.getString("errorsource")
            // API 33 and later use the typed getSerializable, older versions use a cast. A failure
            // is logged and leaves extraContext null, which then adds no entries.
            val extraContext = this?.runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getSerializable("extracontext", HashMap::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    getSerializable("extracontext") as? HashMap<*, *>
                }
            }?.onFailure { Log.warn(it) }?.getOrNull()
            // plus lets a context entry override a fixed key of the same name, such as "Error
            // source".
            val extraInfo = mapOf(
                "Media GUID" to player.audiobook.guid.toString(),
                "Exception message" to (exceptionMessage ?: "N/A"),
                "Exception class name" to (exceptionClassName ?: "N/A"),
                "Error source" to errorSource,
            ).plus(extraContext.orEmpty().entries.associate { it.key.toString() to it.value })
            RichieErrorReporting.sendErrorReport(message, "Extra info", extraInfo)
        }
    }

    private val mediaBrowser: MediaBrowserCompat

    private val tocUpdateDisposable: Disposable

    /**
     * Steps run in order: register the analytics receiver, build the TOC, resolve the start
     * position, connect the browser and subscribe to TOC updates.
     */
    init {
        library.addPlayerAnalyticsEventListener(progressEventReceiver)

        val toc = audiobook.generateToc()
        this.toc = toc

        if (startAt != null) {
            startPosition = startAt
        } else {
            if (kind == Kind.MUSIC) {
                startPosition = Position.beginning
            } else {
                // The callback prepares only if preparation was already requested; otherwise a
                // later prepareForPlayback uses the stored value. If the controller is not
                // connected yet, the attempt sends nothing and onMediaBrowserConnected retries it.
                positionPersister.readStoredPosition(toc.guidString) { position ->
                    startPosition = position ?: Position.beginning
                    if (playerShouldPrepare) {
                        prepareForPlaybackIfNeeded()
                    }
                }
            }
        }

        listeners { it.onPresentationMetadataReceived(toc) }

        mediaBrowser = MediaBrowserCompat(
            context,
            ComponentName(context, AudiobookPlayerService::class.java),
            connectionCallback,
            null,
        )

        // Connecting is asynchronous; onConnected arrives later through connectionCallback.
        mediaBrowser.connect()

        tocUpdateDisposable = audiobook.tocUpdate.subscribeBy {
            tocUpdated(it.toc, it.metadata)
        }
    }

    private fun onMediaBrowserConnected() {
        mediaController = mediaBrowser.sessionToken.let {
            // The callback is registered before the first preparation attempt, so no state change
            // from startplayback is missed.
            MediaControllerCompat(context, it).apply { registerCallback(controllerCallback) }
        }
        prepareForPlaybackIfNeeded()
    }

    private fun pause() {
        // Pauses only while playing; the sleep timer uses this when it expires.
        mediaController?.playbackState?.let {
            if (it.state == PlaybackStateCompat.STATE_PLAYING) {
                mediaController?.transportControls?.pause()
            }
        }
    }

    internal val playbackState: PlaybackStateCompat? get() = mediaController?.playbackState

    val isPlaying: Boolean get() = playbackState?.state == PlaybackStateCompat.STATE_PLAYING

    val canStartPlaying: Boolean
        get() {
            if (!RAssert.assert(!invalidated)) {
                return false
            }
            val state = playbackState?.state
            // A null state, as before connection, gives false.
            return state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED
        }

    fun prepareForPlayback(playbackShouldStart: Boolean) {
        if (!RAssert.assert(!invalidated)) {
            return
        }
        // Repeat requests are ignored, so the playbackShouldStart value of the first call wins.
        if (playerShouldPrepare) {
            return
        }
        playerShouldPrepare = true
        this.playbackShouldStart = playbackShouldStart
        prepareForPlaybackIfNeeded()
    }

    /**
     * Each gate matches one of the three triggers: a request, a finished preparation and a
     * resolved start position.
     */
    private fun prepareForPlaybackIfNeeded() {
        if (!playerShouldPrepare) {
            return
        }
        if (playerPrepared) {
            return
        }
        if (startPosition == null) {
            return
        }
        prepareForPlaybackAtPosition(startPosition!!, playbackShouldStart)
    }

    /**
     * Bypasses the request gates and can be called directly. It does nothing without a controller,
     * and marks the player prepared only when it sends. Example: Position with fileIndex 3 and
     * positionInFile 45000 sends tracknumber 3 and trackposition 45000.
     */
    fun prepareForPlaybackAtPosition(position: Position, shouldStartPlayback: Boolean) {
        mediaController?.let {
            val tocGuid = toc?.guidString ?: return
            playerPrepared = true
            val extras = Bundle().apply {
                putString("guid", tocGuid)
                putInt("tracknumber", position.fileIndex)
                putLong("trackposition", position.positionInFile)
                putBoolean("shouldstartplayback", shouldStartPlayback)
                putFloat(
                    "playbackspeedvalue",
                    if (kind == Kind.MUSIC) {
                        PlaybackSpeedProvider.default.floatValue
                    } else {
                        playbackSpeed.floatValue
                    },
                )
                putSerializable("metadata", metadata)
            }
            playbackShouldStart = true
            it.transportControls.sendCustomAction("startplayback", extras)
        }
    }

    internal val mediaMetadata: MediaMetadataCompat?
        get() = mediaController?.metadata

    internal val playbackSpeed: PlaybackSpeed
        get() = preferences.getInt(
            "RichieAudiobooksPlaybackSpeed",
            PlaybackSpeedProvider.default.ordinal
        ).let { PlaybackSpeedProvider.speeds[it] }

    internal fun setPlaybackSpeed(playbackSpeed: PlaybackSpeed) {
        if (!RAssert.assert(!invalidated)) {
            return
        }
        // The speed is persisted first and then read back, so the value sent to the session is
        // exactly what was stored.
        storePlaybackSpeed(playbackSpeed)
        val extras = Bundle().apply {
            putFloat("playbackspeedvalue", this@AudiobookPlayer.playbackSpeed.floatValue)
        }
        mediaController?.transportControls?.sendCustomAction("playbackspeed", extras)
    }

    internal fun setSleepTimer(timeout: Long?) {
        // Any running timer is cancelled first. A null timeout only cancels it; otherwise each
        // tick reports the remaining time and expiry pauses playback.
        sleepTimerHandler.cancel()
        timeout?.let {
            sleepTimerHandler.runAfter(
                it,
                { pause() },
                { listeners { it.onSleepTimerUpdated(sleepTimerHandler.getTimeRemaining()) } },
            )
        }
    }

    internal fun selectTocEntry(tocEntry: TocEntry) {
        if (!RAssert.assert(!invalidated)) {
            return
        }
        // The entry's index is used as the queue item id.
        mediaController?.transportControls?.skipToQueueItem(tocEntry.index.toLong())
    }

    internal fun rewind() {
        if (!RAssert.assert(!invalidated)) {
            return
        }
        mediaController?.transportControls?.rewind()
    }

    internal fun fastForward() {
        if (!RAssert.assert(!invalidated)) {
            return
        }
        mediaController?.transportControls?.fastForward()
    }

    internal fun seekTo(positionMs: Long) {
        if (!RAssert.assert(!invalidated)) {
            return
        }
        mediaController?.transportControls?.seekTo(positionMs)
    }

    private fun storePlaybackSpeed(playbackSpeed: PlaybackSpeed) {
        preferences.editAndApply { putInt("RichieAudiobooksPlaybackSpeed", playbackSpeed.ordinal) }
    }

    /**
     * Whole seconds, truncated: a position of 2500 ms gives 2, and no playback state gives 0.
     */
    val positionInCurrentTocEntry: Int get() = ((playbackState?.position ?: 0) / 1000).toInt()

    internal fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    internal fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun togglePlay() {
        if (!RAssert.assert(!invalidated)) {
            return
        }
        if (playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
            mediaController?.transportControls?.pause()
        } else {
            mediaController?.transportControls?.play()
        }
    }

    // Stores the position and stops playback only if playback preparation has been requested.
    fun invalidate(skipStoringPosition: Boolean = false) {
        // Calling it again does nothing.
        if (invalidated) {
            return
        }
        // Captured before the flag is cleared below, because it decides both the position save and
        // the stop.
        val preparationRequested = playerShouldPrepare
        listeners { it.onPlayerInvalidated() }
        // Listeners hear onPlayerInvalidated and are then dropped, so the position save below
        // notifies nobody.
        listeners.clear()
        library.removePlayerAnalyticsEventListener(progressEventReceiver)
        playerShouldPrepare = false
        playerPrepared = false
        invalidated = true
        if (!skipStoringPosition && preparationRequested) {
            storePlayingPosition()
        }
        if (preparationRequested) {
            mediaController?.transportControls?.stop()
        }
        mediaController?.unregisterCallback(controllerCallback)
        mediaController = null
        // The callback is unregistered before the browser disconnects, so no late session events
        // reach this player.
        mediaBrowser.disconnect()
        tocUpdateDisposable.dispose()
        sleepTimerHandler.cancel()
    }

    private fun storePlayingPosition() {
        // Nothing is stored until a track number has been seen and the controller reports a state.
        val tocEntryIndex = currentTocEntryIndex ?: return
        val state = playbackState ?: return
        val positionInSelectedTocEntry = positionInCurrentTocEntry
        val previousEntryDuration = previousTocEntriesDuration
        val totalDur = totalDuration
        // Example: previous entries 600, position 30 and total 1200 give 630 / 1200 = 0.525.
        val progress = if (totalDur > 0) (previousEntryDuration + positionInSelectedTocEntry) / totalDur.toDouble() else 0.0
        // The file position is stored in the session's raw milliseconds, while progress uses
        // seconds.
        val playingPosition = Position(tocEntryIndex, state.position, progress)
        positionPersister.storePosition(guid, playingPosition)
        listeners { it.onPositionStored(playingPosition) }
    }

    private fun tocUpdated(toc: Toc, metadata: PlaybackMetadata?) {
        // The old current entry is looked up in the new TOC before the TOC is replaced.
        val newCurrentTocEntry = findOldEntryFromUpdatedToc(this.toc, toc, currentTocEntry)
        this.toc = toc
        currentTocEntry = newCurrentTocEntry
        metadata?.let { this.metadata = metadata }
        updateDurations()
        listeners { it.onTocUpdated(toc) }
        // A TOC update can complete a pending preparation.
        prepareForPlaybackIfNeeded()
    }

    @Suppress("NestedBlockDepth")
    private fun updateDurations() {
        // Without a TOC or a current entry, the previous durations are kept.
        val toc = this.toc ?: return
        val currentIndex = toc.indexOf(currentTocEntry ?: return)
        totalDuration = toc.entries.sumOf { it.duration }
        // An entry missing from the TOC gives index -1, so both partial sums become 0. Example:
        // durations [100, 200, 300] with index 1 give total 600, previous 100 and remaining 500.
        previousTocEntriesDuration = if (currentIndex > 0 && toc.entries.isNotEmpty()) {
            toc.entries.subList(0, currentIndex).sumOf { it.duration }
        } else {
            0
        }
        remainingTocEntriesDuration = if (currentIndex >= 0 && toc.entries.isNotEmpty()) {
            toc.entries.subList(currentIndex, toc.entries.size).sumOf { it.duration }
        } else {
            0
        }
    }
}
