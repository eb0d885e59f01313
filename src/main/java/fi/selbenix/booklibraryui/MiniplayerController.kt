/*
 * Drives the mini player bar from the playback states pushed into onPlaybackStateChanged. The bar
 * starts hidden and stays so until a state with a player arrives. It then shows the title, the
 * time left, a progress bar and a play or pause icon. The last state is kept so that the tap
 * handlers set up in init can reach the current player and book id. After stopUpdating, new states
 * are dropped and taps find no state.
 */
package fi.selbenix.booklibraryui

import android.view.View
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding

/**
 * The mini player bar: shows the book being played (title, time left, progress) while a player
 * exists, with a play/pause button; a tap elsewhere on it opens the player.
 */
class MiniplayerController(private val binding: BooklibraryuiMiniplayerBinding) {

    class Config(val progressBarPosition: ProgressBarPosition) {
        enum class ProgressBarPosition {
            TOP,
            BOTTOM
        }
    }

    /**
     * Becomes false in stopUpdating and is never set back, so a stopped controller stays frozen.
     */
    private var updating = true
    private var state: AudioPlayerGateway.StateContainer? = null

    init {
        binding.root.visibility = View.GONE
        binding.booklibraryuiMiniplayerContent.setOnClickListener {
            val guid = state?.guid ?: return@setOnClickListener
            Provider.bookLibraryController.get()?.audioPlayerGateway?.openPlayer(guid)
        }
        binding.booklibraryuiMiniplayerPlayButton.setOnClickListener {
            state?.audiobookPlayer?.togglePlay()
        }
    }

    /**
     * Only one of the two bars is shown, but both get the same progress value, so switching the
     * position loses nothing.
     */
    fun applyConfiguration(config: Config) {
        val top = config.progressBarPosition == Config.ProgressBarPosition.TOP
        binding.booklibraryuiMiniplayerProgressTop.visibility = if (top) View.VISIBLE else View.GONE
        binding.booklibraryuiMiniplayerProgressBottom.visibility = if (top) View.GONE else View.VISIBLE
    }

    fun onPlaybackStateChanged(state: AudioPlayerGateway.StateContainer?) {
        if (!updating) {
            return
        }
        this.state = state
        if (state == null || state.state == PlayerEventListener.State.NONE) {
            binding.root.visibility = View.GONE
            return
        }
        binding.root.visibility = View.VISIBLE
        val player = state.audiobookPlayer
        binding.booklibraryuiMiniplayerTitle.text = player.toc?.info?.title.orEmpty()
        val remaining = player.remainingTocEntriesDuration
        binding.booklibraryuiMiniplayerRemaining.text =
            if (remaining >= 0) formatRemaining(remaining) else ""
        val total = player.totalDuration
        // The value is out of 1000 and is computed in Long: total 3600 and remaining 900 give 2700
        // * 1000 / 3600 = 750. An unknown duration (negative remaining or zero total) shows 0.
        val progress = if (total > 0 && remaining >= 0) ((total - remaining) * 1000L / total).toInt() else 0
        binding.booklibraryuiMiniplayerProgressTop.progress = progress
        binding.booklibraryuiMiniplayerProgressBottom.progress = progress
        binding.booklibraryuiMiniplayerPlayButton.setImageResource(
            if (player.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
    }

    /** Stops following the player; later states are ignored. */
    fun stopUpdating() {
        updating = false
        state = null
    }

    /** [seconds] as the table of contents' durations are. */
    private fun formatRemaining(seconds: Int): String {
        // Rounds down to whole minutes: 3725 gives 62, shown as "1 h 2 min"; 59 gives "0 min".
        val minutes = seconds / 60
        return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
    }
}
