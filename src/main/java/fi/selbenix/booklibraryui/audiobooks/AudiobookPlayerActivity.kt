/*
 * Runs the full-screen player for one audiobook or music item, chosen by the "guid" intent extra.
 * onCreate checks the binding, the guid, the library and the player in turn; any failure goes
 * through invalidStartState, which finishes the activity and makes later lifecycle callbacks skip
 * the player. Once the player exists, setupUi wires every button to it. Player callbacks come back
 * through AudiobookPlayerActivityAudiobookPlayerListener, which drives the public update methods.
 * The activity also holds the last stored position so that a recreated activity resumes where it
 * was.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.PlaybackConnectionMonitor.ErrorReason
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.adapters.AudiobookPlayerActivityOverrideAdapter
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.rxjava.disposables.CompositeDisposable

import java.io.File

/**
 * Also serves as the seek bar's SeekListener, so seeks made by dragging arrive in onSeek.
 */
class AudiobookPlayerActivity : AppCompatActivity(), AudioSeekBarController.SeekListener {
    /**
     * Created in setupUi and left null until then; internal so that code outside this class in the
     * package can reach it.
     */
    internal var sleepTimerPresenter: SleepTimerPresenter? = null
    internal var tocViewManager: TocViewManager? = null
    private var audioSeekBarController: AudioSeekBarController? = null
    /**
     * Assigned partway through onCreate, so code that may run after a failed start checks
     * isInvalidStartState before reading it.
     */
    private lateinit var audiobookPlayer: AudiobookPlayer
    private lateinit var binding: AudiobookPlayerActivityOverrideAdapter
    private var speedSelectionPresenter: SpeedSelectionPresenter? = null

    /**
     * Holds the cover-image and colour subscriptions made in setupUi, and disposes them all in
     * onDestroy.
     */
    private val disposeBag = CompositeDisposable()
    /** Redraws the position every 500 ms while playing and started (see [updatePositionWhilePlaying]). */
    private val positionUpdateHandler = AndroidVersionUtils.currentLooperHandler()
    /**
     * True between onStart and onStop; updatePositionWhilePlaying stops rescheduling once this is
     * false.
     */
    private var isStarted = false
    /**
     * Passes the seek bar's whole-book progress on to the TOC header; the call does nothing while
     * tocViewManager is still null.
     */
    private val totalProgressListener: AudioSeekBarController.TotalProgressListener =
        object : AudioSeekBarController.TotalProgressListener {
            override fun onUpdate(current: Int, total: Int) {
                tocViewManager?.updateProgressHeader(current, total)
            }
        }
    private val coverImageStore: ProviderSingleWrapper<CoverImageStore> = Provider.coverImageStore
    private val audiobookPlayerListener: AudiobookPlayerActivityAudiobookPlayerListener = AudiobookPlayerActivityAudiobookPlayerListener(this)

    /**
     * Set only by invalidStartState; guards onDestroy, onResume and updatePositionWhilePlaying
     * against reading audiobookPlayer before it is assigned.
     */
    private var isInvalidStartState = false
    /**
     * True only on a fresh start, meaning no position came from saved instance state; after a
     * rotation this is false, so playback is not auto-started again.
     */
    private var shouldStartPlaybackInOnResume = false
    private var useBooksAppLayout = false

    /**
     * Written to the bundle in onSaveInstanceState under the same key that onCreate reads back
     * first.
     */
    internal var latestStoredPosition: Position? = null
    private var syncedAudioPositionController: SyncedAudioPositionController? = null

    /**
     * Remembers the cover that is currently shown, so that repeated cover refreshes for the same
     * file skip decoding and blurring it again.
     */
    private var latestCoverImageFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null factory or a null binding both end the start, before setContentView, so nothing
        // is drawn.
        val binding = Provider.bindingOverrideAdapterFactory.get()?.audiobookPlayerActivityBinding(layoutInflater)
        if (binding == null) {
            invalidStartState { "Binding is not available" }
            return
        }
        this.binding = binding

        setContentView(binding.root)

        useBooksAppLayout = resources.getBoolean(R.bool.audiobooks_use_books_app_layout)

        val guidString = intent.getStringExtra("guid")
        if (guidString == null) {
            invalidStartState { "No guid in intent" }
            return
        }

        // A string that cannot be parsed as a Guid yields null, which is treated like a missing
        // extra.
        val guid = Guid.newGuid(guidString)
        if (guid == null) {
            invalidStartState { "Invalid guid: $guidString" }
            return
        }

        val audiobookLibrary = Provider.audiobookLibrary.get()
        val audiobook = audiobookLibrary?.audiobook(guid)
        if (audiobookLibrary == null || audiobook == null) {
            invalidStartState { "Could not get audiobook with guid: $guid" }
            return
        }

        // Android 13 (TIRAMISU) adds the typed getParcelable overload; older versions use the
        // deprecated untyped call and cast it.
        var startingPosition = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            savedInstanceState?.getParcelable(
                "audio_start_position_key",
                Position::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            savedInstanceState?.getParcelable("audio_start_position_key") as? Position
        }

        latestStoredPosition = startingPosition
        // Computed before the intent fallback below, so the flag reflects only whether saved state
        // supplied a position.
        shouldStartPlaybackInOnResume = startingPosition == null

        // With no saved position, the intent's start position is used; it may also be null, and
        // then the player chooses where to start.
        if (startingPosition == null) {
            startingPosition = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(
                    "audio_start_position_key",
                    Position::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra("audio_start_position_key") as? Position
            }
        }

        val metadata = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(
                "metadata",
                PlaybackMetadata::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("metadata") as? PlaybackMetadata
        }

        // The library returns the player for this audiobook, built with the chosen position and
        // the optional metadata.
        audiobookPlayer = audiobookLibrary.audiobookPlayer(
            audiobook = audiobook,
            position = startingPosition,
            metadata = metadata
        )

        // A player that is already invalidated cannot be used, so the activity finishes before any
        // listener is registered.
        if (audiobookPlayer.invalidated) {
            invalidStartState { "Player has been invalidated for audiobook with guid: $guid" }
            return
        }

        syncedAudioPositionController = audiobookLibrary.syncedAudioPositionController

        audiobookPlayer.addListener(audiobookPlayerListener)

        // The UI is built only when the player already has a TOC. The metadata and state callbacks
        // are then fired by hand so the screen shows the current values at once.
        audiobookPlayer.toc?.let {
            setupUi(it)
            audiobookPlayerListener.onMetadataChanged(audiobookPlayer.mediaMetadata)
            audiobookPlayerListener.onPlaybackStateChanged(audiobookPlayer.playbackState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is saved while no position has been stored, so a restore then behaves like a
        // fresh start.
        latestStoredPosition?.let { outState.putParcelable("audio_start_position_key", it) }

        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The listener was added only on a valid start, and audiobookPlayer may not even be
        // assigned otherwise.
        if (!isInvalidStartState) {
            audiobookPlayer.removeListener(audiobookPlayerListener)
        }
        tocViewManager?.onDestroy()
        disposeBag.dispose()

        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        isStarted = true
        // Restarts the periodic position redraw, which onStop cancelled.
        updatePositionWhilePlaying()
    }

    override fun onStop() {
        isStarted = false
        // Null removes every pending callback, ending the 500 ms redraw loop while the screen is
        // not visible.
        positionUpdateHandler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (isInvalidStartState) {
            return
        }

        // Makes the hardware volume keys adjust media volume while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Passes true only on a fresh start, so a recreated activity prepares playback without
        // starting it by itself.
        audiobookPlayer.prepareForPlayback(shouldStartPlaybackInOnResume)
    }

    override fun onSeek(position: Int) {
        audiobookPlayer.seekTo(position.toLong())
    }

    @SuppressLint("SwitchIntDef")
    fun adjustPlaybackButtonStates(state: PlaybackStateCompat?): Unit = when (state?.state) {
        PlaybackStateCompat.STATE_PLAYING -> {
            Log.verbose { "Playing, enabling skip buttons" }
            binding.audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_pause)
            binding.audiobooksPlayPauseButton.contentDescription = getString(R.string.audiobooksPause)
            binding.audiobooksRewindButton.isEnabled = true
            binding.audiobooksForwardButton.isEnabled = true
        }
        PlaybackStateCompat.STATE_ERROR -> {
            Log.verbose { "Error, disabling skip buttons but enabling play" }
            binding.audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_play_arrow)
            binding.audiobooksPlayPauseButton.contentDescription = getString(R.string.audiobooksPlay)
            binding.audiobooksRewindButton.isEnabled = false
            binding.audiobooksForwardButton.isEnabled = false
        }
        // These states have no stable position to skip from, so only the skip buttons change.
        PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING, null -> {
            Log.verbose { "Disabling skip buttons, let the play button be what it is: state ${state?.state}" }
            binding.audiobooksRewindButton.isEnabled = false
            binding.audiobooksForwardButton.isEnabled = false
        }
        else -> {
            Log.verbose { "Enabling skip buttons: state ${state?.state}" }
            binding.audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_play_arrow)
            binding.audiobooksPlayPauseButton.contentDescription = getString(R.string.audiobooksPlay)
            binding.audiobooksRewindButton.isEnabled = true
            binding.audiobooksForwardButton.isEnabled = true
        }
    }

    /**
     * The message is built lazily, only when the error log runs. finish() does not stop the
     * caller, so every caller returns right after this.
     */
    private fun invalidStartState(message: () -> String) {
        Log.error { message() }

        isInvalidStartState = true
        finish()
    }

    private fun setBlurredCover(coverFile: File) {
        // Blurring calls back with null on failure; the blurred layers then keep their previous
        // visibility.
        Blur.blurImage(this, coverFile) { blurredBitmap: Bitmap? ->
            if (blurredBitmap != null) {
                binding.audiobooksBlurredCover.visibility = View.VISIBLE
                binding.audiobooksCoverGradient.visibility = View.VISIBLE
                binding.audiobooksBlurredCover.setImageBitmap(blurredBitmap)
            }
        }
    }

    private fun setCoverImages(toc: Toc) {
        // Without a cover image store, the covers are left as they are.
        val coverImageStore = coverImageStore.get() ?: return
        // On error, the placeholder cover is shown, the blur and gradient layers are hidden, and
        // the remembered file is cleared so a later success redraws.
        coverImageStore.imageFileFromToc(
            toc,
            audiobookPlayer.currentTocEntry
        ).subscribeBy(
            onError = {
                binding.audiobooksCoverImage.setImageResource(R.drawable.audiobooks_missing_cover)
                binding.audiobooksBlurredCover.visibility = View.INVISIBLE
                binding.audiobooksCoverGradient.visibility = View.INVISIBLE
                latestCoverImageFile = null
            },
            onSuccess = ::setCoverImageFile
        ).disposeIn(disposeBag)
    }

    private fun setCoverImageFile(coverImageFile: File) {
        // Compares files by equality, so a refresh that returns the same file changes nothing.
        if (latestCoverImageFile == coverImageFile) return

        binding.audiobooksCoverImage.setImageURI(Uri.fromFile(coverImageFile))
        setBlurredCover(coverImageFile)
        latestCoverImageFile = coverImageFile
    }

    @Suppress("LongMethod")
    fun setupUi(toc: Toc) {
        binding.audiobooksCloseButton.setOnClickListener { finish() }

        setCoverImages(toc)

        binding.audiobooksAuthorLabel.text = toc.info.author
        binding.audiobooksBookTitleLabel.text = toc.info.title

        // The controller owns the seek bar and its three time labels; it reports drags back
        // through onSeek and whole-book progress through totalProgressListener.
        audioSeekBarController = AudioSeekBarController(
            binding.audiobooksPositionSeekBar,
            this,
            totalProgressListener,
            binding.audiobooksSeekBarPositionLabel,
            binding.audiobooksSeekBarRemainingLabel,
            binding.audiobooksSeekBarTotalTimeRemainingLabel
        )

        // Speed selection appears only for audiobooks. For music, the books layout uses GONE to
        // remove the button; the other layout uses INVISIBLE so the neighbouring views stay in
        // place.
        if (!isPlayingMusic) {
            binding.audiobooksSpeedButton.visibility = View.VISIBLE
            binding.audiobooksSpeedButton.text = audiobookPlayer.playbackSpeed.stringValue
            speedSelectionPresenter = SpeedSelectionPresenter(
                layoutInflater = LayoutInflater.from(this),
                selection = ::onPlaybackSpeedSelected
            )
            binding.audiobooksSpeedButton.setOnClickListener {
                speedSelectionPresenter?.openSpeedSelectionDialog(this)
            }
        } else {
            binding.audiobooksSpeedButton.visibility = if (useBooksAppLayout) View.GONE else View.INVISIBLE
        }

        tocViewManager = TocViewManager(binding, onTocEntrySelected = {
            Log.debug("Selected TOC entry: $it")
            audiobookPlayer.selectTocEntry(it)
        })

        // Reads the player's own TOC rather than the parameter; nothing is set if the player's TOC
        // is null.
        audiobookPlayer.toc?.let { tocViewManager?.setToc(it) }

        // The TOC button is hidden only when the resource flag is on and there is exactly one
        // entry; an empty TOC still shows it.
        if (hideTocIfOnlyOneTrack && toc.entries.size == 1) {
            binding.audiobooksTocButton.visibility = View.GONE
        } else {
            binding.audiobooksTocButton.visibility = View.VISIBLE
            binding.audiobooksTocButton.setOnClickListener {
                if (tocViewManager?.isDrawerOpen() == true) {
                    tocViewManager?.closeDrawer()
                } else {
                    // The drawer opens at the entry that is playing now.
                    tocViewManager?.openDrawer(audiobookPlayer.currentTocEntry)
                }
            }
        }

        binding.audiobooksPlayPauseButton.setOnClickListener {
            // When playback can start, the request goes through checkPosition, which may consult
            // position syncing; otherwise it simply toggles play and pause.
            if (audiobookPlayer.canStartPlaying) {
                checkPosition()
            } else {
                audiobookPlayer.togglePlay()
            }
        }

        binding.audiobooksRewindButton.setOnClickListener { audiobookPlayer.rewind() }
        binding.audiobooksForwardButton.setOnClickListener { audiobookPlayer.fastForward() }

        // The books layout uses an icon button for the sleep timer; the other layout uses a text
        // button.
        val sleepTimerButton = if (useBooksAppLayout) {
            binding.audiobooksSleepTimerIconButton
        } else {
            binding.audiobooksSleepTimerButton
        }
        sleepTimerPresenter = SleepTimerPresenter(
            layoutInflater = LayoutInflater.from(this),
            binding = binding,
            useBooksAppLayout = useBooksAppLayout,
            selection = { longMilliseconds: Long? ->
                if (longMilliseconds != null) {
                    Log.debug {
                        "sleep timer set to $longMilliseconds milliseconds"
                    }
                } else {
                    Log.debug {
                        "sleep timer cancelled"
                    }
                }
                audiobookPlayer.setSleepTimer(longMilliseconds)
            }
        ).apply {
            updateColors()
        }
        sleepTimerButton.setOnClickListener {
            sleepTimerPresenter?.openSleepTimerDialog(this)
        }

        if (isPlayingMusic) {
            binding.audiobooksRewindButton.setImageResource(R.drawable.audiobooks_rewind_music)
            binding.audiobooksForwardButton.setImageResource(R.drawable.audiobooks_forward_music)
        } else {
            binding.audiobooksRewindButton.setImageResource(R.drawable.audiobooks_rewind)
            binding.audiobooksForwardButton.setImageResource(R.drawable.audiobooks_forward)
        }

        // Recolours the sleep timer whenever the app's colours change; the subscription lives
        // until onDestroy disposes it.
        ColorProvider
            .colorsUpdated
            .subscribeBy {
                sleepTimerPresenter?.updateColors()
            }
            .disposeIn(disposeBag)
    }

    private fun onPlaybackSpeedSelected(playbackSpeed: PlaybackSpeed) {
        audiobookPlayer.setPlaybackSpeed(playbackSpeed)
        // Reads the speed back from the player rather than using the selected value, so the label
        // shows what the player actually applied.
        binding.audiobooksSpeedButton.text = audiobookPlayer.playbackSpeed.stringValue
    }

    /**
     * While connected, only the container is hidden and the label text is left alone. When not
     * connected, NO_NETWORK gets its own message, and a null reason, NETWORK_ERROR and NONE all
     * show the generic network error.
     */
    fun updateConnectionWarning(isConnected: Boolean, errorReason: ErrorReason?) {
        binding.audiobooksNoConnectionContainer.visibility = if (isConnected) {
            View.GONE
        } else {
            binding.audiobooksNoConnectionLabel.text = when (errorReason) {
                null -> getString(R.string.audiobooksNetworkError)
                ErrorReason.NO_NETWORK -> getString(R.string.audiobooksNoConnection)
                ErrorReason.NETWORK_ERROR, ErrorReason.NONE -> getString(R.string.audiobooksNetworkError)
            }
            View.VISIBLE
        }
    }

    /**
     * Reloads the cover for the current TOC entry; nothing happens while the player has no TOC.
     */
    fun updateCover() {
        val toc = audiobookPlayer.toc ?: return
        setCoverImages(toc)
    }

    private fun checkPosition() {
        val syncedAudioPositionController = syncedAudioPositionController
        if (syncedAudioPositionController == null) { // No position syncing available
            audiobookPlayer.togglePlay()
        } else {
            // The controller decides how to start playback from the player's current position.
            syncedAudioPositionController.play(this, audiobookPlayer)
        }
    }

    /**
     * Pushes the player's current state, track duration and the summed durations before and after
     * the current entry into the seek bar, then updates the TOC progress and the track title
     * label.
     */
    fun updateSeekBarAndProgressBar() {
        val state = audiobookPlayer.playbackState
        // Missing metadata or a missing duration gives 0 ms, which goes on to the seek bar
        // controller.
        val durationLong = audiobookPlayer.mediaMetadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0L
        audioSeekBarController?.playbackStateChanged(
            playbackState = state,
            durationMilliseconds = durationLong,
            previousTocDurationMilliseconds = audiobookPlayer.previousTocEntriesDuration,
            remainingTocDurationMilliseconds = audiobookPlayer.remainingTocEntriesDuration
        )

        val tocEntry = audiobookPlayer.currentTocEntry
        tocViewManager?.updateProgress(state, tocEntry)

        val singleTrackToc = audiobookPlayer.toc?.entries?.size == 1

        // With one track whose title equals the book title, showing the track title would repeat
        // the book title label.
        val hasSingleTrackAndSameTitle = singleTrackToc &&
            tocEntry?.title == audiobookPlayer.toc?.info?.title

        if (hasSingleTrackAndSameTitle && hideTrackTitleIfOnlyTrack) {
            hideTrackTitle()
        } else {
            // Blank titles become null, so blank or missing titles and a missing index all hide
            // the label.
            val tocTitle = tocEntry?.title?.ifNotNullOrBlank()
            val tocIndex = tocEntry?.index
            if ((tocTitle != null) && (tocIndex != null)) {
                // Music shows a numbered title: an entry with index 0 is passed to the string as
                // 1.
                binding.audiobooksTrackTitleLabel.text = if (audiobookPlayer.kind == Kind.MUSIC) {
                    getString(R.string.audiobooksTrackTitle, tocIndex + 1, tocTitle)
                } else {
                    tocTitle
                }

                binding.audiobooksTrackTitleLabel.visibility = View.VISIBLE
            } else {
                hideTrackTitle()
            }
        }
    }

    /**
     * The session's state changes only with state, track, speed or duration, so while playing the
     * position is redrawn every 500 ms, as TimerHandler does the sleep timer, until playback stops
     * or the screen stops. Clearing first keeps at most one pending update.
     */
    fun updatePositionWhilePlaying() {
        // Clearing first keeps at most one pending update, however often this is called.
        positionUpdateHandler.removeCallbacksAndMessages(null)
        // The invalid-start check comes first, so isPlaying is never read from an unassigned
        // player.
        if (isInvalidStartState || !isStarted || !audiobookPlayer.isPlaying) return
        positionUpdateHandler.postDelayed(500) {
            updateSeekBarAndProgressBar()
            updatePositionWhilePlaying()
        }
    }

    private fun hideTrackTitle() {
        // The books layout keeps the label's space (INVISIBLE); the other layout collapses it
        // (GONE).
        val hidingMode = if (useBooksAppLayout) View.INVISIBLE else View.GONE
        binding.audiobooksTrackTitleLabel.visibility = hidingMode
    }

    /**
     * Read from resources on each access, so the current configuration's value is used.
     */
    private val hideTocIfOnlyOneTrack: Boolean
        get() {
            return resources.getBoolean(R.bool.audiobooks_hide_toc_if_only_one_track)
        }

    private val hideTrackTitleIfOnlyTrack: Boolean
        get() {
            return resources.getBoolean(R.bool.audiobooks_hide_track_title_if_only_track)
        }

    /**
     * Evaluated on each access from the player's kind; audiobookPlayer must be assigned before
     * this is read.
     */
    private val isPlayingMusic: Boolean
        get() {
            return audiobookPlayer.kind == Kind.MUSIC
        }
}
