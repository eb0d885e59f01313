/*
 * Runs audiobook and music playback as a media browser service. Media session callbacks,
 * notification intents and media buttons all lead to a small set of actions (play, pause, stop,
 * forward, rewind, seek, track change, custom actions) that drive AudiobookAudioPlayer, and its
 * listener reports state changes back. Each state change goes through setPlaybackState and
 * setMetadata, which publish to the media session, rebuild the notification and record
 * latestPlaybackStateInfo. A book must first be loaded through the "startplayback" custom action,
 * which sets the TOC, metadata and analytics broadcaster; play() refuses until then. Analytics
 * start, end and progress events share a repeating progress tick, and network errors wait for a
 * connection and then call play() again.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaMetadata
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils

import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import fi.selbenix.booklibraryui.NotificationUtils
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.AudiobookAudioPlayer.ErrorSource
import fi.selbenix.booklibraryui.audiobooks.AudiobookAudioPlayer.PlaybackStateInfo
import fi.selbenix.booklibraryui.audiobooks.PlaybackConnectionMonitor.ErrorReason
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.always
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable

import kotlin.system.exitProcess

public class AudiobookPlayerService : MediaBrowserServiceCompat() {
    /**
     * Derived from the creation time, truncated to Int. startForeground, notify and cancel all use
     * this one id, so they all act on the same notification.
     */
    private val notificationId = System.currentTimeMillis().toInt()
    /**
     * get() may yield null, and then buildNotification posts nothing.
     */
    private val playingNotificationBuilder: ProviderSingleWrapper<PlayingNotificationBuilder?> =
        Provider.playingNotificationBuilder
    /**
     * Subscription for the notification currently being built. It is disposed before each rebuild,
     * so only the newest notification is posted.
     */
    private var notificationDisposable: Disposable? = null
    /**
     * Holds the single pending progress tick. Every path that ends playback clears it with
     * removeCallbacksAndMessages(null).
     */
    private val continuousPositionEventHandler = AndroidVersionUtils.currentLooperHandler()
    private lateinit var audioPlayer: AudiobookAudioPlayer
    /**
     * The last state published to the session. It lets sendPlaybackProgressEvent skip unchanged
     * states and gives sendPlaybackEndedPermanentlyEvent its final position. stop() clears it.
     */
    private var latestPlaybackStateInfo: PlaybackStateInfo? = null
    /**
     * Stays null until startPlayback. Every analytics call uses ?., so events sent before a book
     * is loaded are dropped.
     */
    private var analyticsEventBroadcaster: PlayerAnalyticsEventBroadcaster? = null
    /**
     * Set only by startPlayback and tocUpdated. While it is null, play() returns false and
     * notifications are not updated.
     */
    private var currentToc: Toc? = null
    private var currentMetadata: PlaybackMetadata? = null
    /**
     * True from the moment play() calls startForegroundService until a notification has been
     * handed to startForeground. stop() checks it so that the pending start is still satisfied.
     */
    private var waitingForStartForeground: Boolean = false

    private lateinit var audioFocusManager: AudiobookPlayerFocusManager
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var playbackConnectionMonitor: PlaybackConnectionMonitor
    private lateinit var stateBuilder: PlaybackStateCompat.Builder
    /**
     * The pending wait for network after a network error, which calls play() when the connection
     * returns. A user action or a successful play() disposes it.
     */
    private var connectionErrorDisposable: Disposable? = null
    private var connectionDisposable: Disposable? = null
    private var tocUpdateDisposable: Disposable? = null
    private var notificationManager: NotificationManager? = null

    /**
     * Every callback goes through userInteractionFunnel, so any user action also cancels a pending
     * automatic resume.
     */
    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() = userInteractionFunnel(UserAction.Play)
        override fun onPause() = userInteractionFunnel(UserAction.Pause)
        override fun onStop() = userInteractionFunnel(UserAction.Stop)
        override fun onSkipToNext() = userInteractionFunnel(UserAction.SkipToNext)
        override fun onSkipToPrevious() = userInteractionFunnel(UserAction.SkipToPrevious)
        override fun onFastForward() = userInteractionFunnel(UserAction.FastForward)
        override fun onRewind() = userInteractionFunnel(UserAction.Rewind)
        override fun onSkipToQueueItem(id: Long) = userInteractionFunnel(UserAction.SkipToQueueItem(id))
        override fun onSeekTo(position: Long) = userInteractionFunnel(UserAction.SeekTo(position))
        override fun onCustomAction(action: String?, extras: Bundle?) = userInteractionFunnel(UserAction.CustomAction(action, extras))
    }

    /**
     * Pauses playback when the system broadcasts ACTION_AUDIO_BECOMING_NOISY.
     */
    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        // Makes register and unregister idempotent, so play, pause, error and stop paths can call
        // them in any order without registering twice or unregistering an unknown receiver.
        private var isRegistered = false

        override fun onReceive(context: Context?, intent: Intent?) = pause()

        fun register() {
            if (!isRegistered) {
                val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                registerReceiver(this, intentFilter)
                isRegistered = true
            }
        }

        fun unregister() {
            if (isRegistered) {
                unregisterReceiver(this)
                isRegistered = false
            }
        }
    }

    /**
     * Read from Provider on every access, so it can be null at any time.
     */
    private val mainAudiobookLibrary: AudiobookLibrary?
        get() = Provider.audiobookLibrary.get()

    private val audioFocusManagerListener = AudioFocusManagerListener(this)

    /**
     * Order matters here. The player and session are created first, the session is given its
     * callback and an initial state listing the allowed actions, and its token is exposed to
     * browser clients. Only then are the player listener, focus manager and connection monitor
     * wired.
     */
    override fun onCreate() {
        super.onCreate()
        Log.debug { "" }
        // The skip duration used by skipForward and skipBackward comes from an integer resource.
        this.audioPlayer = AudiobookAudioPlayer(this, resources.getInteger(R.integer.audiobooks_skip_duration))
        this.mediaSession = MediaSessionCompat(this, "AudiobookPlayerService")
        this.mediaSession.setCallback(mediaSessionCallback)

        this.stateBuilder = PlaybackStateCompat.Builder().apply {
            this.setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_FAST_FORWARD or
                        PlaybackStateCompat.ACTION_REWIND
            )
        }
        this.mediaSession.setPlaybackState(this.stateBuilder.build())
        // Setting sessionToken on MediaBrowserServiceCompat is what lets browser clients connect
        // to this session.
        this.sessionToken = this.mediaSession.sessionToken
        this.audioPlayer.setListener(this.audioPlayerListener)
        this.audioFocusManager = this.audiobookPlayerFocusManager()
        this.playbackConnectionMonitor = PlaybackConnectionMonitor(NetworkStateProvider(this, true))

        // Each time the monitor reports a connection, a "connectionupdate" event with
        // connectionavailable true is sent. This does not clear a pending error wait; that only
        // happens in play(), on stop paths and on user actions.
        this.connectionDisposable =
            this.playbackConnectionMonitor.connectionListener.subscribeBy(onNext = { isConnected ->
                if (isConnected) {
                    this.sendConnectionIsAvailableEvent()
                }
            })
    }

    /**
     * The TOC update subscription is disposed first, so no update reaches the player after it is
     * released. The session is released after its media button receiver is cleared.
     */
    override fun onDestroy() {
        Log.debug { "" }
        this.tocUpdateDisposable?.dispose()
        this.audioPlayer.release()
        this.mediaSession.setMediaButtonReceiver(null)
        this.mediaSession.release()

        // Removes whatever notification was last posted with notificationId. Nothing happens if no
        // book was ever loaded, because the manager is null then.
        this.notificationManager?.cancel(notificationId)

        this.connectionErrorDisposable?.dispose()
        this.connectionErrorDisposable = null
        this.connectionDisposable?.dispose()
        this.connectionDisposable = null
        this.notificationDisposable?.dispose()
        this.notificationDisposable = null
        this.playbackConnectionMonitor.onDestroy()
        super.onDestroy()
    }

    /**
     * Intents whose action maps to a NotificationAction are handled directly. Every other intent,
     * including the action-less one play() sends to start the foreground service, goes to
     * MediaButtonReceiver.handleIntent, which forwards media button key events to the session
     * callback.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationAction = NotificationAction.fromString(intent?.action)
        if (notificationAction == null) {
            MediaButtonReceiver.handleIntent(this.mediaSession, intent)
        } else {
            when (notificationAction) {
                NotificationAction.PLAY -> play()
                NotificationAction.PAUSE -> pause()
                NotificationAction.FORWARD -> forward()
                NotificationAction.REWIND -> rewind()
            }
        }

        // The start mode returned is whatever the superclass returns.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Every client gets the same root with no extras; no caller check is made.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot("audiobooks_empty_root_id", null)

    /**
     * No browsable content is offered. The root id gets a null result and any other id gets an
     * empty list.
     */
    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        Log.debug("Parent id: $parentId")
        when (parentId) {
            "audiobooks_empty_root_id" -> result.sendResult(null)
            else -> result.sendResult(mutableListOf())
        }
    }

    /**
     * When the app task is swiped away, playback is stopped (focus released, final analytics sent,
     * foreground dropped) and then the whole process exits with code 0.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        this.stop()
        exitProcess(0)
    }

    /**
     * False when there is no TOC or no info. It selects track-based analytics and makes forward
     * and rewind skip whole tracks.
     */
    private fun isPlayingMusic(): Boolean {
        return currentToc?.info?.isMusic ?: false
    }

    //region External interface
    public fun play(): Boolean {
        // Returns true as soon as focus is granted and play is requested, before the player
        // confirms it. The success block runs later. Returns false when no book is loaded or focus
        // is denied.
        val toc = this.currentToc
        if (toc == null) {
            return false
        } else if (this.audioFocusManager.requestAudioFocus()) {
            this.audioPlayer.play().success { playbackStateInfo ->
                this.mediaSession.isActive = true
                this.becomingNoisyReceiver.register()
                this.sendPlaybackStartedEvent()
                // resetError disposes any pending network wait, so it cannot call play() a second
                // time once the connection returns.
                this.sendConnectionIsAvailableEvent(resetError = true)
                // Metadata is refreshed here because the session has just become active.
                this.updateMetadata()

                var weStartedAsForeground = false
                val intent = Intent(this, AudiobookPlayerService::class.java)
                // On Android 12 and later, starting a foreground service from the background can
                // throw ForegroundServiceStartNotAllowedException. In that case playback continues
                // without foreground status, and the notification is posted through notify instead
                // of startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        ContextCompat.startForegroundService(this, intent)
                        weStartedAsForeground = true
                    } catch (exception: ForegroundServiceStartNotAllowedException) {
                        Log.debug { "Cannot start service in background." }
                    }
                } else {
                    ContextCompat.startForegroundService(this, intent)
                    weStartedAsForeground = true
                }
                // Passing weStartedAsForeground sets waitingForStartForeground. The built
                // notification then goes to startForeground, which must follow
                // startForegroundService.
                this.buildNotification(toc, playbackStateInfo, true, weStartedAsForeground)
            }
            return true
        }
        return false
    }

    /**
     * With abandonFocus false, the caller keeps audio focus held. After the player confirms the
     * pause, the service leaves the foreground but keeps its notification (remove = false).
     */
    public fun pause(abandonFocus: Boolean = true) {
        if (abandonFocus) {
            audioFocusManager.abandonAudioFocus()
        }
        this.audioPlayer.pause().success {
            this.becomingNoisyReceiver.unregister()
            this.sendPlaybackEndedEvent()
            AndroidVersionUtils.stopForegroundCompat(this, remove = false)
        }
    }

    public fun playbackStateInfo(): Single<PlaybackStateInfo> {
        return this.audioPlayer.playbackStateInfo()
    }
    //endregion

    // region Player events

    private val audioPlayerListener = object : AudiobookAudioPlayer.Listener {
        // Buffering counts as the end of playback for analytics. Its end reports a start only when
        // the user is waiting for audio.
        override fun onDidStartBuffering() = sendPlaybackEndedEvent()
        override fun onDidEndBuffering(userIsWaitingForAudioToStart: Boolean) {
            if (userIsWaitingForAudioToStart) {
                sendPlaybackStartedEvent()
            }
        }

        // Classifies the error as a network wait or a permanent error. It cancels progress ticks,
        // releases focus and the noisy receiver, and drops foreground while keeping the
        // notification. When state is given, it publishes the final state and metadata and sends
        // the ended event.
        override fun onPermanentPlayerError(
            exception: Throwable,
            playbackStateInfo: PlaybackStateInfo?,
            errorSource: ErrorSource,
            extraContext: HashMap<String, String>?
        ) {
            RichieErrorReporting.addBreadcrumb("Got permanent error")
            waitForConnectionOrSendError(exception, errorSource, extraContext)
            continuousPositionEventHandler.removeCallbacksAndMessages(null)
            audioFocusManager.abandonAudioFocus()
            becomingNoisyReceiver.unregister()
            AndroidVersionUtils.stopForegroundCompat(this@AudiobookPlayerService, remove = false)

            if (playbackStateInfo != null) {
                setPlaybackState(playbackStateInfo)
                setMetadata(playbackStateInfo)
                sendPlaybackEndedEvent(playbackStateInfo)
            }
        }

        override fun onDidResetDueToError(exception: Exception, playbackStateInfo: PlaybackStateInfo?) {
            continuousPositionEventHandler.removeCallbacksAndMessages(null)

            // Forces STATE_PAUSED whatever state the player reported. Focus and foreground status
            // are not changed here.
            playbackStateInfo?.copy(state = PlaybackStateCompat.STATE_PAUSED)?.let { info ->
                sendPlaybackEndedEvent(info)
            }
        }

        override fun onBookWillComplete(playbackStateInfo: PlaybackStateInfo?) =
            sendPlaybackEndedEvent(playbackStateInfo, AudiobookPlayerStateContext.BOOK_WILL_COMPLETE)

        // The session is deactivated before updatePlaybackState runs. That makes
        // updateNotification return early, so the notification cancelled just below is not posted
        // again. The full stop runs only when the player reports it is no longer playable.
        override fun onBookDidComplete() {
            audioFocusManager.abandonAudioFocus()
            mediaSession.isActive = false
            updatePlaybackState(AudiobookPlayerStateContext.BOOK_DID_COMPLETE)
            updateMetadata()
            AndroidVersionUtils.stopForegroundCompat(this@AudiobookPlayerService, remove = true)
            notificationManager?.cancel(this@AudiobookPlayerService.notificationId)
            if (!audioPlayer.isPlayable()) {
                stop()
            }
        }

        // setPlaybackState also rebuilds the notification and records the state.
        override fun onDidUpdatePlaybackState(playbackStateInfo: PlaybackStateInfo) {
            setPlaybackState(playbackStateInfo)
            setMetadata(playbackStateInfo)
        }

        // Reports the end of the outgoing track with TRACK_WILL_CHANGE; onTrackDidComplete then
        // reports the start of the new one.
        override fun onTrackWillComplete(playbackStateInfo: PlaybackStateInfo) =
            onTrackWillChange(playbackStateInfo)

        override fun onTrackDidComplete(entry: TocEntry) = onNewTrack()
    }

    private fun waitForConnectionOrSendError(
        exception: Throwable,
        errorSource: ErrorSource,
        extraContext: HashMap<String, String>?
    ) {
        // Readable label sent as the "errorsource" session extra.
        val wrappedErrorSource = when (errorSource) {
            ErrorSource.PLAYER -> "Player"
            ErrorSource.PLAYER_SETUP -> "Player setup"
        }

        // NO_NETWORK and NETWORK_ERROR lead to a wait for a connection; every other reason is sent
        // as "drmerror". Both events carry the exception message and class name.
        val errorReason = playbackConnectionMonitor.errorReason(exception)
        when (errorReason) {
            ErrorReason.NO_NETWORK,
            ErrorReason.NETWORK_ERROR -> {
                RichieErrorReporting.addBreadcrumb("Determined to be network error, waiting for connection: ${errorReason}")
                // Disposing the earlier wait keeps at most one pending automatic resume.
                this.connectionErrorDisposable?.dispose()
                // When the connection returns, the wait clears itself and calls play(). That call
                // in turn re-checks the TOC and audio focus.
                this.connectionErrorDisposable = this.playbackConnectionMonitor.waitForConnection().subscribeBy(
                    onSuccess = {
                        this.connectionErrorDisposable = null
                        this.play()
                    }
                )

                val params = Bundle()
                params.putBoolean("connectionavailable", false)
                params.putString("connectionerrorreason", errorReason.name)
                sendSessionEvent("connectionupdate", params, exception, wrappedErrorSource, extraContext)
            }
            else -> {
                RichieErrorReporting.addBreadcrumb("Error is determined to be permanent")
                sendSessionEvent("drmerror", Bundle(), exception, wrappedErrorSource, extraContext)
            }
        }
    }

    /**
     * Reads the player state asynchronously. Music sends track events keyed by guid. Otherwise a
     * trackId is sent only when the metadata is PerTrack. Afterwards the progress tick is
     * restarted and the state is published together with the optional context.
     */
    private fun sendPlaybackStartedEvent(playbackStateContext: AudiobookPlayerStateContext? = null) {
        this.audioPlayer.playbackStateInfo().success { playbackStateInfo ->
            if (this.isPlayingMusic()) {
                this.analyticsEventBroadcaster?.sendTrackPlaybackStarted(
                    trackId = playbackStateInfo.guid?.toString(),
                    positionInMs = playbackStateInfo.position,
                )
            } else {
                this.analyticsEventBroadcaster?.sendPlaybackStarted(
                    positionInMs = playbackStateInfo.position,
                    trackId = (playbackStateInfo.guid?.takeIf { currentMetadata is PlaybackMetadata.PerTrack })?.toString()
                )
            }
            this.updatePositionEventHandler()
            this.setPlaybackState(playbackStateInfo, true, playbackStateContext)
        }
    }

    /**
     * A given state is used immediately. Callers pass one when the player is about to change
     * track, so the ended event carries the outgoing position. Without one, the state is fetched
     * from the player.
     */
    private fun sendPlaybackEndedEvent(playbackStateInfo: PlaybackStateInfo? = null, playbackStateContext: AudiobookPlayerStateContext? = null) {
        if (playbackStateInfo != null) {
            this.sendEndedEvent(playbackStateInfo, playbackStateContext)
        } else {
            this.audioPlayer.playbackStateInfo().success { sameInfo ->
                this.sendEndedEvent(sameInfo, playbackStateContext)
            }
        }
    }

    private fun sendEndedEvent(playbackStateInfo: PlaybackStateInfo, playbackStateContext: AudiobookPlayerStateContext?) {
        if (this.isPlayingMusic()) {
            this.analyticsEventBroadcaster?.sendTrackPlaybackEnded(
                trackId = playbackStateInfo.guid?.toString(),
                positionInMs = playbackStateInfo.position
            )
        } else {
            this.analyticsEventBroadcaster?.sendPlaybackEnded(
                positionInMs = playbackStateInfo.position,
                trackId = (playbackStateInfo.guid?.takeIf { currentMetadata is PlaybackMetadata.PerTrack })?.toString()
            )
        }
        // Cancelling the tick means no progress events follow an ended event until the next start.
        this.continuousPositionEventHandler.removeCallbacksAndMessages(null)
        this.setPlaybackState(playbackStateInfo, true, playbackStateContext)
    }

    /**
     * Publishes the last recorded state as STATE_NONE and reports its position as ended. Clearing
     * latestPlaybackStateInfo means a second call only logs a warning.
     */
    private fun sendPlaybackEndedPermanentlyEvent() {
        if (this.latestPlaybackStateInfo == null) {
            Log.warn { "No saved playback state info" }
            return
        }

        val playbackStateInfo = this.latestPlaybackStateInfo!!.copy(state = PlaybackStateCompat.STATE_NONE)

        this.setPlaybackState(playbackStateInfo)
        this.analyticsEventBroadcaster?.sendPlaybackEnded(
            positionInMs = playbackStateInfo.position,
            trackId = (playbackStateInfo.guid?.takeIf { currentMetadata is PlaybackMetadata.PerTrack })?.toString()
        )

        latestPlaybackStateInfo = null
        this.continuousPositionEventHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs on each tick. It sends progress analytics, schedules the next tick, and republishes to
     * the session only when something other than position changed, leaving the notification alone.
     */
    private fun sendPlaybackProgressEvent() {
        this.audioPlayer.playbackStateInfo().success { playbackStateInfo ->
            if (this.isPlayingMusic()) {
                this.analyticsEventBroadcaster?.sendTrackPlaybackProgress(
                    trackId = playbackStateInfo.guid?.toString(),
                    positionInMs = playbackStateInfo.position,
                )
            } else {
                this.analyticsEventBroadcaster?.sendPlaybackProgress(
                    positionInMs = playbackStateInfo.position,
                    trackId = (playbackStateInfo.guid?.takeIf { currentMetadata is PlaybackMetadata.PerTrack })?.toString()
                )
            }

            this.updatePositionEventHandler()

            // Example: on the same track at the same speed, position 4000 then 5000 gives
            // isSameState true, so nothing is published. Clients extrapolate position from the
            // earlier state's speed and update time. With no recorded state the result is false,
            // and the state is published.
            val isSameState = latestPlaybackStateInfo?.let {
                playbackStateInfo.state == it.state &&
                        playbackStateInfo.currentTocEntryIndex == it.currentTocEntryIndex &&
                        playbackStateInfo.speed == it.speed &&
                        playbackStateInfo.duration == it.duration
            } ?: false

            // The media session only gets a new state when state, track, speed or duration changed
            if (!isSameState) {
                this.setPlaybackState(playbackStateInfo, false)
            }
        }
    }

    /**
     * Forms a self-repeating loop, because sendPlaybackProgressEvent calls this again. Removing
     * first keeps at most one pending tick.
     */
    private fun updatePositionEventHandler() {
        continuousPositionEventHandler.removeCallbacksAndMessages(null)
        continuousPositionEventHandler.postDelayed(1000) {
            sendPlaybackProgressEvent()
        }
    }

    /**
     * Sends "connectionupdate" with connectionavailable true. Only with resetError is the pending
     * resume cancelled.
     */
    private fun sendConnectionIsAvailableEvent(resetError: Boolean = false) {
        if (resetError) {
            this.connectionErrorDisposable?.dispose()
            this.connectionErrorDisposable = null
        }
        val params = Bundle()
        params.putBoolean("connectionavailable", true)

        this.sendSessionEvent("connectionupdate", params)
    }

    /**
     * Exception message and class name are added only when an error is given. "errorsource" and
     * "extracontext" are always put, possibly as null. An empty or null event name throws
     * IllegalArgumentException after the extras have been filled.
     */
    private fun sendSessionEvent(
        event: String?,
        extras: Bundle,
        error: Throwable? = null,
        errorSource: String? = null,
        extraContext: HashMap<String, String>? = null
    ) {
        if (error != null) {
            extras.putString("exceptionmessage", error.message ?: "no message in exception")
            extras.putString("exceptionclassname", error.javaClass.name)
        }
        extras.putString("errorsource", errorSource)
        extras.putSerializable("extracontext", extraContext)
        if (TextUtils.isEmpty(event)) {
            throw IllegalArgumentException("event cannot be null or empty")
        } else {
            this.mediaSession.sendSessionEvent(event, extras)
        }
    }
    //endregion

    private fun stop() {
        // The permanent ended event must run before audioPlayer.stop, because it relies on
        // latestPlaybackStateInfo.
        this.audioFocusManager.abandonAudioFocus()
        this.sendPlaybackEndedPermanentlyEvent()
        this.audioPlayer.stop()
        this.mediaSession.isActive = false
        this.becomingNoisyReceiver.unregister()

        // play() has started the service as foreground but no notification has reached
        // startForeground yet. A placeholder notification satisfies that pending start, and the
        // in-flight real notification is disposed so it cannot post after the stop.
        if (this.waitingForStartForeground) {
            val dummyNotification = playingNotificationBuilder.get()?.dummyNotificationForServiceStop(this)
            startForeground(this.notificationId, dummyNotification)
            this.waitingForStartForeground = false
            this.notificationDisposable?.dispose()
        }

        // After stopSelf, foreground status and the notification are removed. The manager is
        // nulled, so notify calls are skipped until startPlayback sets it again.
        stopSelf()
        AndroidVersionUtils.stopForegroundCompat(this, remove = true)
        this.notificationManager?.cancel(this.notificationId)
        this.notificationManager = null
    }

    /**
     * Refreshes the state first, so the will-change event carries the outgoing track's position.
     * If the refresh fails, the track changes anyway. always runs onNewTrack whether the change
     * succeeded or failed.
     */
    private fun changeToTrack(id: Int) {
        this.updatePlaybackState().subscribeBy(
            onError = {
                this.audioPlayer.changeToTrack(id).always { _, _ -> this.onNewTrack() }
            },
            onSuccess = { playbackStateInfo ->
                this.onTrackWillChange(playbackStateInfo)
                this.audioPlayer.changeToTrack(id).always { _, _ -> this.onNewTrack() }
            }
        )
    }

    /**
     * Ends analytics at the old position. The start event follows only if the seek succeeds.
     */
    private fun seekTo(position: Long) {
        this.sendPlaybackEndedEvent()
        this.audioPlayer.seekTo(position).success { this.sendPlaybackStartedEvent() }
    }

    /**
     * For music, forward moves to the next track. Otherwise it skips by the configured skip
     * duration.
     */
    private fun forward() {
        if (this.isPlayingMusic()) {
            this.skipCurrentTrackWithOffset(1)
        } else {
            this.sendPlaybackEndedEvent()
            this.audioPlayer.skipForward().success { this.sendPlaybackStartedEvent() }
        }
    }

    /**
     * For music, a position under 2000 ms goes to the previous track, while a later position
     * restarts the current one. For example, 1500 gives offset -1 and 4000 gives seekTo(0).
     */
    private fun rewind() {
        if (this.isPlayingMusic()) {
            this.playbackStateInfo().success { playbackStateInfo ->
                if (playbackStateInfo.position < 2000) {
                    this.skipCurrentTrackWithOffset(-1)
                } else {
                    this.seekTo(0)
                }
            }
        } else {
            this.sendPlaybackEndedEvent()
            this.audioPlayer.skipBackward().success { this.sendPlaybackStartedEvent() }
        }
    }

    /**
     * The target index is only clamped at zero. Example: index 0 with offset -1 gives -1, which is
     * clamped to 0, so the player changes to track 0. The will-change and new-track events are
     * sent only after the change succeeds, using the pre-change state.
     */
    private fun skipCurrentTrackWithOffset(offset: Int) {
        this.updatePlaybackState().success { playbackStateInfo ->
            val nextTrack = playbackStateInfo.currentTocEntryIndex + offset
            this.audioPlayer.changeToTrack(MathUtils.clamp(nextTrack, 0, Int.MAX_VALUE)).success {
                this.onTrackWillChange(playbackStateInfo)
                this.onNewTrack()
            }
        }
    }

    private fun onNewTrack() {
        this.sendPlaybackStartedEvent(AudiobookPlayerStateContext.TRACK_DID_CHANGE)
        this.updateMetadata()
    }

    private fun onTrackWillChange(playbackStateInfo: PlaybackStateInfo?) {
        this.sendPlaybackEndedEvent(
            playbackStateInfo = playbackStateInfo,
            playbackStateContext = AudiobookPlayerStateContext.TRACK_WILL_CHANGE
        )
    }

    /**
     * Updates for any book other than the one loaded are ignored by comparing GUID strings. When
     * no metadata is given, the previous metadata is kept, and currentMetadata must already be
     * set.
     */
    private fun tocUpdated(guid: Guid, toc: Toc, metadata: PlaybackMetadata?) {
        if (this.currentToc?.guidString != guid.toString()) return

        this.currentToc = toc
        metadata?.let { this.currentMetadata = it }
        this.audioPlayer.updateToc(toc, this.currentMetadata!!)
    }

    private fun customAction(action: String?, extras: Bundle?) {
        if (extras == null) {
            return
        }
        // The service's class loader lets Serializable and Parcelable values in the extras be
        // unmarshalled. Unknown actions are ignored.
        extras.classLoader = classLoader
        when (action) {
            "playbackspeed" -> {
                // A missing "playbackspeedvalue" reads as 0f and is passed on unchanged.
                val speed = extras.getFloat("playbackspeedvalue")
                this.audioPlayer.setPlaybackSpeed(speed).success { this.updatePlaybackState() }
            }
            "startplayback" -> {
                this.startPlayback(extras)
            }
        }
    }

    private fun startPlayback(extras: Bundle) {
        // Analytics end for whatever is loaded now, before any validation. A failed check below
        // therefore still leaves that ended event sent.
        val playbackStateInfo = this.audioPlayer.playbackStateInfoSync()
        if (playbackStateInfo != null) {
            this.sendPlaybackEndedEvent(playbackStateInfo)
        }

        // Each check that fails logs, reports with the GUID string and returns, leaving the
        // previous book's TOC, metadata and player untouched.
        val guid = extras.getString("guid")
        if (guid == null) {
            startPlaybackError("Could not get GUID when starting playback for book", "unknown")
            return
        }

        // Missing keys read as 0, 0L, 0f and false.
        val trackNumber = extras.getInt("tracknumber")
        val trackPosition = extras.getLong("trackposition")
        val playbackSpeed = extras.getFloat("playbackspeedvalue")
        val shouldStartPlayback = extras.getBoolean("shouldstartplayback")
        val metadata = when {
            // From API 33 the typed getSerializable is used. Older versions use the untyped call
            // with a safe cast, so a wrong type also gives null.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                extras.getSerializable("metadata", PlaybackMetadata::class.java)
            else -> {
                @Suppress("DEPRECATION")
                extras.getSerializable("metadata") as? PlaybackMetadata
            }
        }

        if (metadata == null) {
            startPlaybackError("Could not get metadata when starting playback for book", guid)
            return
        }

        val library = this.mainAudiobookLibrary
        if (library == null) {
            startPlaybackError("Could not get library when starting playback for book", guid)
            return
        }

        // Returns null when the string does not parse, which is handled like a missing GUID.
        val bookGuid = Guid.newGuid(string = guid)
        if (bookGuid == null) {
            startPlaybackError("Could not create guid when starting playback for book", guid)
            return
        }

        val audiobook = library.audiobook(bookGuid)
        if (audiobook == null) {
            startPlaybackError("Could not get audiobook when starting playback for book", bookGuid.toString())
            return
        }

        val toc = audiobook.latestToc
        if (toc == null) {
            startPlaybackError("Could not get TOC when starting playback for book", bookGuid.toString())
            return
        }

        // Only one book's TOC updates are followed at a time.
        this.tocUpdateDisposable?.dispose()
        this.tocUpdateDisposable = audiobook.tocUpdate.subscribeBy {
            this.tocUpdated(bookGuid, it.toc, it.metadata)
        }

        this.notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        this.analyticsEventBroadcaster = PlayerAnalyticsEventBroadcaster(this, guid)
        this.currentToc = toc
        this.currentMetadata = metadata
        // The player is prepared at the saved track, position and speed. play() runs afterwards
        // only when the caller asked for it.
        this.audioPlayer
            .prepareAudiobook(toc, trackNumber, trackPosition, playbackSpeed, metadata)
            .success {
                if (shouldStartPlayback) {
                    this.play()
                }
            }
    }

    private fun startPlaybackError(message: String, guid: String) {
        Log.error { message }
        RichieErrorReporting.sendErrorReport(
            message,
            "Extra info",
            mapOf(
                Pair("GUID", guid)
            )
        )
    }

    /**
     * startForegroundNow makes the next delivered notification go to startForeground. getOrNull
     * yields a null chapter for an out-of-range index instead of throwing.
     */
    private fun buildNotification(
        toc: Toc,
        playbackStateInfo: PlaybackStateInfo,
        isPlaying: Boolean,
        startForegroundNow: Boolean
    ) {
        if (startForegroundNow) {
            this.waitingForStartForeground = true
        }

        playingNotificationBuilder.get()?.let { builder ->
            val entries = toc.entries
            val currentChapter = playbackStateInfo.currentTocEntryIndex.let {
                entries.getOrNull(it)
            }
            this.notificationDisposable?.dispose()
            this.notificationDisposable = builder.notification(
                context = this,
                toc = toc,
                currentTocEntry = currentChapter,
                mediaSession = this.mediaSession,
                isPlaying = isPlaying
            ).subscribeBy { notification ->
                if (this.waitingForStartForeground) {
                    this.startForeground(this.notificationId, notification)
                    this.waitingForStartForeground = false
                } else {
                    // The channel is configured before every notify. The startForeground path does
                    // not do this.
                    NotificationUtils.configureNotificationChannel(this)
                    this.notificationManager?.notify(this.notificationId, notification)
                }
            }
        }
    }

    /**
     * Skipped while the session is inactive, and while the player is still on a different track
     * than the state describes.
     */
    private fun updateNotification(playbackStateInfo: PlaybackStateInfo) {
        if (!this.mediaSession.isActive) {
            return
        }

        this.currentToc?.let { toc ->
            val playerCurrentTrack = this.audioPlayer.getCurrentTocEntry()?.index
            if (playerCurrentTrack != null && playerCurrentTrack != playbackStateInfo.currentTocEntryIndex) {
                return // No notification update until the player has switched to the track we're looking at.
            }
            val isPlaying = playbackStateInfo.state == PlaybackStateCompat.STATE_PLAYING
            this.buildNotification(toc, playbackStateInfo, isPlaying, false)
        }
    }

    private fun updateMetadata() {
        this.playbackStateInfo().success { state ->
            this.setMetadata(state)
        }
    }

    /**
     * Callers chain on the returned Single, for example to read the state before a track change.
     */
    private fun updatePlaybackState(playbackStateContext: AudiobookPlayerStateContext? = null): Single<PlaybackStateInfo> {
        return this.playbackStateInfo().success { playbackStateInfo ->
            this.setPlaybackState(playbackStateInfo, true, playbackStateContext)
        }
    }

    /**
     * Extras are always replaced, with the context bundle or null. A context therefore appears
     * only in the one state it was passed with. elapsedRealtime is the update time, from which
     * clients extrapolate position using speed.
     */
    private fun setPlaybackState(
        playbackStateInfo: PlaybackStateInfo,
        updateNotificationToo: Boolean = true,
        playbackStateContext: AudiobookPlayerStateContext? = null
    ) {
        this.stateBuilder.apply {
            this.setState(
                playbackStateInfo.state,
                playbackStateInfo.position.toLong(),
                playbackStateInfo.speed,
                SystemClock.elapsedRealtime()
            )
            playbackStateContext?.let {
                val bundle = Bundle()
                bundle.putParcelable("statecontext", it)
                this.setExtras(bundle)
            } ?: this.setExtras(null)
        }
        this.mediaSession.setPlaybackState(this.stateBuilder.build())
        if (updateNotificationToo) updateNotification(playbackStateInfo)
        // Recorded after publishing. This is the baseline for progress comparisons and for the
        // final stop event.
        this.latestPlaybackStateInfo = playbackStateInfo
    }

    /**
     * Artist and title come from the TOC info and are null without it. The track number is the
     * zero-based TOC entry index, unchanged.
     */
    private fun setMetadata(playbackStateInfo: PlaybackStateInfo) {
        val builder = MediaMetadataCompat.Builder()
        builder.putString(MediaMetadata.METADATA_KEY_ARTIST, this.currentToc?.info?.author)
        builder.putString(MediaMetadata.METADATA_KEY_TITLE, this.currentToc?.info?.title)
        builder.putLong(MediaMetadata.METADATA_KEY_DURATION, playbackStateInfo.duration.toLong())
        builder.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, playbackStateInfo.currentTocEntryIndex.toLong())

        this.mediaSession.setMetadata(builder.build())
    }

    private fun audiobookPlayerFocusManager(): AudiobookPlayerFocusManager {
        return AudiobookPlayerFocusManager(context = this,
            listener = audioFocusManagerListener)
    }

    /**
     * Every user action first cancels any pending automatic resume and the monitor's wait, so a
     * user's choice overrides reconnection. The skip buttons and fast-forward/rewind buttons map
     * to the same forward and rewind.
     */
    private fun userInteractionFunnel(action: UserAction) {
        Log.debug { action.toString() }
        this.connectionErrorDisposable?.dispose()
        this.connectionErrorDisposable = null
        this.playbackConnectionMonitor.stopWaitingForConnection()
        when (action) {
            is UserAction.Play -> this.play()
            is UserAction.Stop -> this.stop()
            is UserAction.Pause -> this.pause()
            is UserAction.SkipToNext -> this.forward()
            is UserAction.SkipToPrevious -> this.rewind()
            is UserAction.FastForward -> this.forward()
            is UserAction.Rewind -> this.rewind()
            is UserAction.SkipToQueueItem -> this.changeToTrack(action.id.toInt())
            is UserAction.SeekTo -> this.seekTo(action.position)
            is UserAction.CustomAction -> this.customAction(action.action, action.extras)
        }
    }
}
