/*
 * Plays an audiobook one table-of-contents entry at a time and reports progress, buffering, track
 * and book completion, and errors to a single Listener. A fresh ExoPlayer is built for each entry
 * and published through a SingleSubject, so callers can queue pause, seek, speed and state
 * requests before the player exists; the requests run once it is ready. Preparation first gets an
 * access token, unless the metadata marks the content freely available, then loads the media item,
 * data source and DRM factory, and builds the player on the UI scheduler. When a track ends,
 * playback moves to the next entry; after the last entry, the first entry is prepared again.
 * prepareAudiobook or updateToc must set the TOC and metadata before changeToTrack, play or the
 * completion logic can act.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.feed.AudioFormat
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.DownloadError
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.always
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * skipDurationInSeconds sets the jump size used by skipForward and skipBackward.
 */
class AudiobookAudioPlayer(private val context: Context, skipDurationInSeconds: Int) {
    /**
     * State codes used in this class are 8 connecting, 6 buffering, 3 playing, 2 paused and 1
     * stopped. speed is 0 whenever the player is not playing, and guid is null when no entry is
     * current.
     */
    data class PlaybackStateInfo(
        /**
         * Index of the current TOC entry.
         */
        val currentTocEntryIndex: Int,

        /**
         * Position in the current audio track (milliseconds).
         */
        val position: Int,

        /**
         * Duration of the current audio track (milliseconds).
         */
        val duration: Int,

        /**
         * State of the playback engine.
         */
        val state: Int,
        val speed: Float,
        val guid: Guid?,
    )

    /**
     * onTrackWillComplete fires before the next entry is prepared. onTrackDidComplete fires after
     * that preparation and play finish, whether they succeeded or failed.
     */
    interface Listener {
        fun onTrackDidComplete(entry: TocEntry)

        fun onTrackWillComplete(playbackStateInfo: PlaybackStateInfo)

        fun onBookDidComplete()

        fun onBookWillComplete(playbackStateInfo: PlaybackStateInfo?)

        /**
         * This is called when the audiobooks player will attempt to recover from the error on its
         * own. That is a playback error that can be recovered from.
         */
        fun onDidResetDueToError(exception: Exception, playbackStateInfo: PlaybackStateInfo?)

        /**
         * Player reached a state that it can't recover from.
         */
        fun onPermanentPlayerError(
            exception: Throwable,
            playbackStateInfo: PlaybackStateInfo?,
            source: ErrorSource,
            info: HashMap<String, String>? = null,
        )

        fun onDidStartBuffering()

        fun onDidEndBuffering(wasPlayingAtTimeOfInterruption: Boolean)

        fun onDidUpdatePlaybackState(playbackStateInfo: PlaybackStateInfo)
    }

    /**
     * PLAYER_SETUP is reported when preparing a player fails, and PLAYER when a prepared ExoPlayer
     * raises a playback error.
     */
    enum class ErrorSource {
        PLAYER,
        PLAYER_SETUP,
    }

    /**
     * Converted to milliseconds to match player positions, so 15 seconds becomes 15000.
     */
    private val skipDuration = skipDurationInSeconds * 1000

    /**
     * Null means there is no player. A subject that has not completed means preparation is in
     * progress, and work queued with success runs once it completes.
     */
    private var mediaPlayer: SingleSubject<MediaPlayerWrapper>? = null
    private var listener: Listener? = null

    /**
     * Kept so that onPlaybackEnded can detach it from the finished player.
     */
    private var playerEventListener: Player.Listener? = null

    private var toc: Toc? = null
    private var currentTocEntry: TocEntry? = null
    private var lastPlaybackState: PlaybackStateInfo? = null
    /**
     * Set when the player fails. play() seeks to it when it prepares the entry again and then
     * clears it.
     */
    private var playbackPositionOnError: Int? = null

    /**
     * Remembered so it can be applied again to each new player instance when playback starts.
     */
    private var playbackSpeed: Float = 1f

    private var metadata: PlaybackMetadata? = null

    /**
     * Fails with an error Single when no TOC is set or the index is out of range, for example
     * index 5 in a three-entry TOC.
     */
    fun changeToTrack(index: Int): Single<Unit> {
        Log.debug { "" }
        val tocEntry = toc?.entries?.getOrNull(index) ?: return errorSingle()

        return playFromTocEntry(tocEntry)
    }

    private fun playFromTocEntry(tocEntry: TocEntry): Single<Unit> {
        Log.debug { tocEntry.toString() }
        // Stops the current player before preparing the new entry; prepareTocEntry then releases
        // it.
        stop()

        return prepareTocEntry(tocEntry)
            .flatMap { play() }
            .map { }
    }

    private fun prepareTocEntry(currentTocEntry: TocEntry): Single<MediaPlayerWrapper> {
        Log.debug { currentTocEntry.toString() }

        RichieErrorReporting.addBreadcrumb("Preparing TOC entry: ${currentTocEntry.guid}")

        // Fails anyone still waiting on the old subject with PlayerNotUsable. handlePrepareError
        // ignores that error, so the listener gets no permanent error for a superseded player.
        if (mediaPlayer?.isCompleted() == false) {
            mediaPlayer?.onError(AudiobooksError.PlayerNotUsable)
        }
        release()

        val previousTocEntry = this.currentTocEntry
        this.currentTocEntry = currentTocEntry

        // Reset so that the first buffering state of the new player triggers onDidStartBuffering
        // again.
        isBuffering = false

        val mediaPlayer = SingleSubject.create<MediaPlayerWrapper>()
        // Every subject routes its own failure to handlePrepareError, so a setup failure reaches
        // the listener once per preparation.
        mediaPlayer.subscribeBy({ handlePrepareError(it) })
        this.mediaPlayer = mediaPlayer

        val metadata = metadata
        // Full metadata covers all tracks, while PerTrack looks the entry up by GUID. A missing
        // track or absent metadata counts as not free, so a token is requested.
        val isFreely = when (metadata) {
            is PlaybackMetadata.Full -> metadata.isFreelyAvailable
            is PlaybackMetadata.PerTrack -> metadata.tracks[currentTocEntry.guid]?.isFreelyAvailable == true
            else -> false
        }

        val token: Single<Optional<String>>
        if (!isFreely) {
            token = Provider.tokenProvider.token(
                TokenProvider.RequestReason.NoToken(),
                TokenProvider.TokenRequestTrigger.PROTECTED_AUDIO,
            )
        } else {
            // An empty Optional means the player is built with a null access token.
            token = Single.just(
                Optional(
                    null as String?,
                ),
            )
        }
        // All four inputs must succeed, or the whole load fails: the media item, the cache data
        // source factory (which reads downloaded parts offline), the DRM session manager factory
        // and the token. Results are delivered on the UI scheduler because the player is built in
        // the success callback.
        val loadData = token
            .flatMap { PrepareTocEntryFunction(currentTocEntry)(it) }
            .observeOn(UiScheduler.scheduler)

        // On failure, the subject is failed unless it has already completed. The field is cleared
        // only if it still holds this subject, so a newer preparation started in the meantime is
        // left untouched.
        loadData.subscribeBy({ error ->
            Log.error(error)
            RichieErrorReporting.addBreadcrumb("Failed to prepare player for TOC entry: ${currentTocEntry.guid}")

            if (!mediaPlayer.isCompleted()) {
                mediaPlayer.onError(error)
            }

            if (this@AudiobookAudioPlayer.mediaPlayer === mediaPlayer) {
                this@AudiobookAudioPlayer.mediaPlayer = null
            }
        }) { (mediaItemWrapper, dataSourceFactory, drmSessionManagerFactory, token) ->
            prepareMediaPlayer(
                dataSourceFactory,
                currentTocEntry,
                mediaItemWrapper,
                drmSessionManagerFactory,
                token.value,
                mediaPlayer,
            )
        }

        // When the same entry is prepared again, report the position saved on a playback error
        // instead of the start of the track
        val isSameEntry = currentTocEntry.isSameEntry(previousTocEntry)
        // For example, a failure at 42000 ms followed by preparing the same entry reports 42000,
        // while switching to another entry reports 0.
        val position = if (isSameEntry) {
            playbackPositionOnError ?: 0
        } else {
            0
        }

        // Sent at once, before the player exists, so the UI can show the entry as connecting. The
        // duration comes from the TOC in seconds, so an entry of 300 s is reported as 300000 ms.
        listener?.onDidUpdatePlaybackState(
            PlaybackStateInfo(
                currentTocEntry.index,
                position,
                currentTocEntry.duration * 1000,
                // Connecting
                8,
                0F,
                currentTocEntry.guid,
            ),
        )
        // Returned before loading finishes; it succeeds only after prepareMediaPlayer builds and
        // prepares the player.
        return mediaPlayer
    }

    /**
     * Turns a setup failure into a permanent error for the listener, attaching URL, status and
     * cause details for the known error types. Other error types send no details.
     */
    private fun handlePrepareError(error: Throwable) {
        Log.error(error)
        if (error is AudiobooksError.PlayerNotUsable) {
            Log.debug("Player discarded before it became usable")
            return
        }

        val debugInfo = when (error) {
            is DownloadError -> hashMapOf(
                "URL" to error.url.toString(),
                "Exception cause" to (error.cause?.toString() ?: ""),
                "Exception cause message" to (error.cause?.message ?: ""),
            )
            is AudiobooksError.BadHttpStatus -> hashMapOf(
                "URL" to error.url.toString(),
                "Status code" to error.statusCode.toString(),
            )
            is AudiobooksError.BadResponse -> hashMapOf(
                "URL" to error.url.toString(),
                "Response contents" to error.response,
                "Status code" to error.statusCode.toString(),
                "Exception cause" to (error.exception?.toString() ?: ""),
                "Exception cause message" to (error.exception?.message ?: ""),
            )
            is AudiobooksError.TrackNotFound -> hashMapOf(
                "Track GUID" to error.trackGuid.toString(),
            )
            else -> null
        }

        listener?.onPermanentPlayerError(error, null, ErrorSource.PLAYER_SETUP, debugInfo)
    }

    /**
     * Runs on the UI scheduler with the loaded inputs. It either completes the subject with a
     * wrapped, prepared player or fails it.
     */
    private fun prepareMediaPlayer(
        dataSourceFactory: DataSource.Factory,
        currentTocEntry: TocEntry,
        mediaItemWrapper: MediaItemWrapper,
        drmSessionManagerFactory: DrmSessionManagerFactory,
        accessToken: String?,
        mediaPlayer: SingleSubject<MediaPlayerWrapper>,
    ) {
        RichieErrorReporting.addBreadcrumb("Preparing player for TOC entry: ${currentTocEntry.guid}")
        // The media source factory reads through the given data source factory, so downloaded
        // content can be served offline. WAKE_MODE_NETWORK keeps the device and network awake
        // while streaming.
        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setLoadControl(loadControl())
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // The listener is attached before prepare() so the first buffering and ready changes are
        // observed.
        val eventListener = playerEventListener()
        player.addListener(eventListener)

        this.playerEventListener = eventListener
        try {
            // DASH content goes through a DASH source that can carry DRM, and MP3 is played as a
            // progressive stream.
            val mediaSource = when (mediaItemWrapper.audioAsset.audioFormat) {
                AudioFormat.DASH -> {
                    val dashMediaSource = DashMediaSource.Factory(dataSourceFactory)
                    if (mediaItemWrapper.audioAsset.hasDrm) {
                        // Uses the DRM scheme from the media item when it declares one, and
                        // Widevine otherwise, together with any stored local license.
                        val provider = drmSessionManagerFactory.drmSessionManagerProvider(
                            accessToken,
                            mediaItemWrapper.audioAsset,
                            mediaItemWrapper.mediaItem.localConfiguration?.drmConfiguration?.scheme
                                ?: C.WIDEVINE_UUID,
                            mediaItemWrapper.localLicense,
                        )
                        dashMediaSource.setDrmSessionManagerProvider(provider)
                    }

                    dashMediaSource.createMediaSource(mediaItemWrapper.mediaItem)
                }
                AudioFormat.MP3 -> {
                    ProgressiveMediaSource.Factory(dataSourceFactory, DefaultExtractorsFactory())
                        .createMediaSource(mediaItemWrapper.mediaItem)
                }
            }

            player.addMediaSource(mediaSource)
            // Starts loading. State changes then arrive through the event listener.
            player.prepare()

            RichieErrorReporting.addBreadcrumb("Prepared player for TOC entry: ${currentTocEntry.guid}")
            // Completing the subject runs every operation that was queued on it while preparation
            // was pending.
            mediaPlayer.onSuccess(MediaPlayerWrapper(player, errorCallback()))
        } catch (error: Exception) {
            // The partly built player is released so it does not keep resources after the failure.
            RichieErrorReporting.addBreadcrumb("Could not create player for TOC entry: ${currentTocEntry.guid}")
            player.release()
            if (!mediaPlayer.isCompleted()) {
                mediaPlayer.onError(error)
            }
        }
    }

    /**
     * Called by MediaPlayerWrapper on a recoverable error. It rebuilds the player for the same
     * entry and seeks back. If the last state has index 2 at 61000 ms and the current entry is
     * index 2, it seeks to 61000; for any other index it seeks to 0.
     */
    private fun errorCallback(): (Exception) -> Unit {
        return { exception ->
            mediaPlayer = null

            currentTocEntry?.apply {
                // Resume from the last known position only if it belongs to the current entry
                val playerPosition = lastPlaybackState?.let {
                    if (index == it.currentTocEntryIndex) it.position else 0
                } ?: 0

                listener?.onDidResetDueToError(exception, lastPlaybackState)

                // Seeks only after the new player is ready, then pushes fresh state to the
                // listener.
                prepareTocEntry(this).success {
                    seekTo(playerPosition.toLong())
                        .success {
                            sendPlaybackStateInfo()
                        }
                }
            }
        }
    }

    /**
     * Builds the state from the live player and caches it in lastPlaybackState, which
     * errorCallback later uses to pick the resume position.
     */
    private fun playbackStateInfo(mediaPlayer: MediaPlayerWrapper): PlaybackStateInfo {
        val index = currentTocEntry?.index ?: -1
        val position = mediaPlayer.currentPosition
        val duration = mediaPlayer.duration
        // State codes: 6 buffering, 3 playing, 1 stopped, 2 paused
        val state = when {
            isBuffering -> 6
            mediaPlayer.isPlaying -> 3
            // A player that is not playing and sits exactly at position 0 is reported as stopped
            // rather than paused.
            mediaPlayer.currentPosition == 0 -> 1
            else -> 2
        }
        // Speed is reported only while playing and falls back to 0 when the player has no
        // parameters.
        val speed = if (mediaPlayer.isPlaying) mediaPlayer.playbackParams?.speed ?: 0f else 0f

        val playbackState = PlaybackStateInfo(index, position, duration, state, speed, currentTocEntry?.guid)
        lastPlaybackState = playbackState

        return playbackState
    }

    /**
     * Translates ExoPlayer events into buffering, completion, state and error callbacks for the
     * current entry.
     */
    private fun playerEventListener(): Player.Listener {
        return object : Player.Listener {
            /**
             * Called when the value of `isPlaying` changes.
             *
             * @param isPlaying `true` if playing, `false` otherwise.
             */
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Log.debug { "Is playing changed to: $isPlaying" }
                // Every play or pause transition pushes a state update to the listener.
                sendPlaybackStateInfo()
            }

            /**
             * Called when the player starts or stops loading data.
             *
             * @param isLoading Whether the player is loading.
             */
            override fun onIsLoadingChanged(isLoading: Boolean) {
                Log.debug { "Is loading changed to: $isLoading" }
            }

            /**
             * Called when the value returned from [Player.getPlaybackState] changes.
             *
             * @param state The new [Player.State].
             */
            override fun onPlaybackStateChanged(state: Int) {
                Log.debug { "Playback state changed to: $state" }

                // Buffering and ready toggle the buffering flag, ended advances the book, and
                // other states such as idle are ignored.
                when (state) {
                    Player.STATE_BUFFERING -> handleBuffering(true, false)
                    Player.STATE_READY -> handleBuffering(false, false)
                    Player.STATE_ENDED -> onPlaybackEnded()
                }
            }

            /**
             * Called when the player fails.
             *
             * @param error The error.
             */
            override fun onPlayerError(error: PlaybackException) {
                Log.warn { "Player error: ${error.errorCodeName}" }
                val debugInfo = hashMapOf<String, String>()

                // Both branches log the error; ExoPlaybackException reports its type, and other
                // errors report their code name.
                when (error) {
                    is ExoPlaybackException -> {
                        Log.error(error)
                        debugInfo["Type"] = error.type.toString()
                    }
                    else -> {
                        Log.error(error)
                        debugInfo["Error code name"] = error.errorCodeName
                    }
                }

                // Null when no player has been published, in which case no resume position is
                // saved.
                val pbInfo = mediaPlayer?.value
                    ?.let { playbackStateInfo(it) }

                // Kept so that play() prepares the entry again and resumes from here.
                pbInfo?.let { playbackPositionOnError = it.position }
                // The failed player is released, so the next play() goes through the prepare path
                // and resumes from the saved position.
                release()

                listener?.onPermanentPlayerError(
                    error,
                    pbInfo,
                    ErrorSource.PLAYER,
                    debugInfo,
                )
            }

            override fun onPlayWhenReadyChanged(isPlaying: Boolean, reason: Int) {
                Log.debug { "Play when ready changed to: $isPlaying with reason: $reason" }
            }
        }
    }

    /**
     * Notifies the listener only on real transitions, so repeated buffering or ready events
     * produce one start and one end callback. Both callers here pass resumed as false.
     */
    private fun handleBuffering(isBuffering: Boolean, resumed: Boolean) {
        if (isBuffering) {
            if (!this.isBuffering) {
                Log.debug { "Buffering start" }
                this.isBuffering = true
                listener?.onDidStartBuffering()
            }
        } else {
            if (this.isBuffering) {
                Log.debug { "Buffering end" }
                this.isBuffering = false
                listener?.onDidEndBuffering(resumed)
            }
        }
    }

    /**
     * Does nothing without a published player, a TOC or a current entry.
     */
    private fun onPlaybackEnded() {
        val mediaPlayerWrapper = mediaPlayer?.value ?: run {
            Log.error { "No player active." }
            return
        }

        val mediaPlayer = mediaPlayerWrapper.mediaPlayer ?: run {
            Log.error { "No player in wrapper." }
            return
        }

        val toc = toc ?: return
        val currentTocEntry = currentTocEntry ?: return
        val next = toc.nextTocEntry(currentTocEntry)
        val listener = listener

        Log.debug { "Current TOC entry: $currentTocEntry" }
        Log.debug { "Next TOC entry: $next" }
        Log.debug { "Media player duration of current entry (milliseconds): ${mediaPlayer.duration}" }
        Log.debug { "Expected duration (milliseconds): ${currentTocEntry.duration * 1000}" }
        Log.debug { "Current position (milliseconds): ${mediaPlayer.currentPosition}" }
        // Detaches the listener from the finished player so that its later events do not reach
        // this object while the next entry loads.
        playerEventListener?.let { mediaPlayer.removeListener(it) }
        playerEventListener = null

        if (next != null) {
            Log.debug { "Playing next entry" }
            val playbackStateInfo = playbackStateInfo(mediaPlayerWrapper)
            listener?.onTrackWillComplete(playbackStateInfo)

            // always reports track completion even if preparing or playing the next entry fails.
            playFromTocEntry(next).always { _, _ ->
                listener?.onTrackDidComplete(next)
            }
        } else {
            Log.debug { "Book completed" }
            albumCompleted(listener, toc, playbackStateInfo(mediaPlayerWrapper))
        }
    }

    /**
     * Stops playback and prepares the first entry, leaving the book ready to start over.
     * onBookDidComplete fires after that preparation succeeds, or at once when the TOC has no
     * entries.
     */
    private fun albumCompleted(
        listener: Listener?,
        toc: Toc,
        playbackStateInfo: PlaybackStateInfo?,
    ) {
        listener?.onBookWillComplete(playbackStateInfo)

        stop()

        val firstTocEntry = toc.entries.firstOrNull()
        firstTocEntry?.let {
            prepareTocEntry(it).success {
                listener?.onBookDidComplete()
            }
        } ?: listener?.onBookDidComplete()
    }

    /**
     * False when no TOC is set or it has no entries.
     */
    fun isPlayable(): Boolean {
        val toc = toc
        return !toc?.entries.isNullOrEmpty()
    }

    /**
     * Queued on the pending player if preparation is still running. It fails immediately when
     * there is no player subject.
     */
    fun pause(): Single<Unit> {
        Log.debug { "" }
        return mediaPlayer?.success { it.pause() }?.map { } ?: errorSingle()
    }

    /**
     * Starts the existing or pending player. If the player was released, for example after a
     * playback error, it prepares the current entry again. It fails when there is neither a player
     * nor a current entry.
     */
    fun play(): Single<PlaybackStateInfo> {
        Log.debug { "" }

        // Speed is applied again on every start because a freshly built player does not carry the
        // stored speed.
        fun startPlayback(mediaPlayer: MediaPlayerWrapper): PlaybackStateInfo {
            mediaPlayer.start()
            setPlaybackSpeed(playbackSpeed)
            return playbackStateInfo(mediaPlayer)
        }

        return mediaPlayer?.map { startPlayback(it) } ?: run {
            currentTocEntry?.let { entry ->
                prepareTocEntry(entry)
                    .map { mediaPlayer ->
                        // Restore the position saved on a playback error
                        playbackPositionOnError?.let { mediaPlayer.seekTo(it) }
                        // Cleared so that later preparations of the entry start from the
                        // beginning.
                        playbackPositionOnError = null
                        mediaPlayer
                    }
                    .map { startPlayback(it) }
            } ?: Single.error(Exception("Could not start playback"))
        }
    }

    /**
     * The field is cleared at once, while the release itself runs when the subject has a player.
     * If the subject is still pending, that is after preparation completes.
     */
    fun release() {
        Log.debug { "" }
        mediaPlayer?.success { it.release() }
        mediaPlayer = null
    }

    /**
     * The millisecond position is converted to Int for the wrapper. The seek is queued on a
     * pending player, and the call fails when there is none.
     */
    fun seekTo(position: Long): Single<Unit> {
        Log.debug { "" }
        return mediaPlayer?.success {
            it.seekTo(position.toInt())
            Log.debug("new position: ${it.currentPosition}")
        }?.map { } ?: errorSingle()
    }

    /**
     * Asynchronous variant. It waits for a pending player before notifying the listener.
     */
    private fun sendPlaybackStateInfo() {
        playbackStateInfo().success {
            sendPlaybackStateInfo(it)
        }
    }

    private fun sendPlaybackStateInfo(playbackStateInfo: PlaybackStateInfo) {
        listener?.onDidUpdatePlaybackState(playbackStateInfo)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * The speed is stored even when no player exists, so the next start uses it although this call
     * returns an error.
     */
    fun setPlaybackSpeed(speed: Float): Single<Unit> {
        Log.debug { speed.toString() }

        playbackSpeed = speed
        return mediaPlayer?.success {
            it.playbackParams = PlaybackParameters(speed)
        }?.map { } ?: errorSingle()
    }

    /**
     * For example, at 40000 ms with a 15000 ms skip, the target is 25000. The inner seek Single is
     * not awaited.
     */
    fun skipBackward(): Single<Unit> {
        Log.debug { "" }

        return mediaPlayer?.success {
            seekTo((it.currentPosition - skipDuration).toLong())
        }?.map { } ?: errorSingle()
    }

    /**
     * For example, at 40000 ms with a 15000 ms skip, the target is 55000.
     */
    fun skipForward(): Single<Unit> {
        Log.debug { "" }

        return mediaPlayer?.success {
            seekTo((it.currentPosition + skipDuration).toLong())
        }?.map { } ?: errorSingle()
    }

    /**
     * Stops playback but keeps the player subject, unlike release.
     */
    fun stop() {
        Log.debug { "" }
        mediaPlayer?.success { it.stop() }
    }

    /**
     * Replaces the TOC and metadata and works out where the current entry now sits in the new TOC.
     */
    fun updateToc(
        newToc: Toc,
        metadata: PlaybackMetadata,
    ) {
        Log.debug { "" }

        val playbackState = mediaPlayer?.value?.let { playbackStateInfo(it) }
        val curTocEntry = currentTocEntry

        // A null result is treated as the book being finished.
        val entry = findOldEntryFromUpdatedToc(toc, newToc, curTocEntry)

        toc = newToc
        this.metadata = metadata
        currentTocEntry = entry

        // If book has been completed, fire complete callback with the last available playback state info
        if (entry == null) {
            albumCompleted(listener, newToc, playbackState)
            return
        }

        // If offline availability has changed, switch to the new content source at the same position
        if (curTocEntry == null || curTocEntry.isAvailableOffline != entry.isAvailableOffline) {
            Log.debug { "Switching content source, updated TOC entry available offline: ${entry.isAvailableOffline}" }
            // Position and playing flag are read from the old player. Failures are logged and fall
            // back to 0 and not playing.
            val updatedContentPosition = runCatching {
                mediaPlayer?.value?.mediaPlayer?.currentPosition
            }.onFailure {
                Log.warn(it)
            }.getOrNull() ?: 0L
            val isPlaying = runCatching {
                mediaPlayer?.value?.mediaPlayer?.isPlaying
            }.onFailure {
                Log.warn(it)
            }.getOrNull() ?: false

            // The seek and play calls inside the chain start their own Singles, which are not
            // awaited here.
            prepareTocEntry(entry)
                .map {
                    seekTo(updatedContentPosition)
                }
                .map {
                    if (isPlaying) {
                        play()
                    }
                    Unit
                }
                .subscribe { _, error ->
                    sendPlaybackStateInfo()
                    if (error == null) {
                        Log.debug { "Switched content source successfully" }
                    } else {
                        Log.warn { "Switching content source failed: $error" }
                    }
                }
                .ignoreDisposable()
        }
    }

    fun getListener(): Listener? = listener
    fun getCurrentTocEntry(): TocEntry? = currentTocEntry

    /**
     * Returns the playback state info of the current player synchronously, or null if no player
     * is ready.
     */
    fun playbackStateInfoSync(): PlaybackStateInfo? {
        // Also refreshes lastPlaybackState as a side effect.
        return mediaPlayer?.value?.let { playbackStateInfo(it) }
    }

    /**
     * Fails immediately when there is no player subject. Otherwise it completes once the pending
     * or ready player can be read.
     */
    fun playbackStateInfo(): Single<PlaybackStateInfo> {
        val result = SingleSubject.create<PlaybackStateInfo>()
        val mediaPlayer = mediaPlayer
        mediaPlayer?.success {
            result.onSuccess(playbackStateInfo(it))
        } ?: run {
            Log.debug { "Media player not set" }
            result.onError(Exception())
        }
        return result
    }

    /**
     * TOC, speed and metadata are stored first because prepareTocEntry reads the metadata to
     * decide whether a token is needed. An index out of range succeeds without preparing anything.
     */
    fun prepareAudiobook(toc: Toc, index: Int, offset: Long, speed: Float, metadata: PlaybackMetadata): Single<Unit> {
        Log.debug { "" }
        this.toc = toc
        playbackSpeed = speed
        this.metadata = metadata

        return toc.entries.getOrNull(index)?.let { entry ->
            prepareTocEntry(entry).success {
                seekTo(offset)
            }
        }?.map { } ?: Single.just(Unit)
    }

    /**
     * Gives the public operations a failed Single when no player is available.
     */
    private fun errorSingle(errorMessage: String? = null): Single<Unit> {
        return Single.error(Exception(errorMessage))
    }

    /**
     * Set by handleBuffering and reset by prepareTocEntry. While it is true, playbackStateInfo
     * reports state 6.
     */
    private var isBuffering = false
}
