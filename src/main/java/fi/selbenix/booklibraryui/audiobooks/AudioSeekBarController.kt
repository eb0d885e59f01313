package fi.selbenix.booklibraryui.audiobooks

import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.SeekBar
import android.widget.TextView

/**
 * The player screen's seek bar and its three time labels: played and remaining time of the track,
 * and the time left in the whole book. A drag ends in [SeekListener.onSeek] with the chosen track
 * position (ms); each update tells [TotalProgressListener] where the book stands.
 */
class AudioSeekBarController(
    private val seekBar: SeekBar,
    private val seekListener: SeekListener,
    private val totalProgressListener: TotalProgressListener,
    private val positionLabel: TextView,
    private val remainingLabel: TextView,
    private val totalTimeRemainingLabel: TextView,
) {
    interface SeekListener {
        fun onSeek(position: Int)
    }

    interface TotalProgressListener {
        /** [current] and [total] are the book's played and whole length, in ms. */
        fun onUpdate(current: Int, total: Int)
    }

    private var isTracking = false
    private var durationMs = 0L

    init {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) showTrackTimes(progress.toLong(), durationMs)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isTracking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isTracking = false
                seekListener.onSeek(seekBar.progress)
            }
        })
    }

    /**
     * Shows [playbackState]'s position in a track of [durationMilliseconds]. The two table sums
     * come from the player's table of contents, whose durations are whole seconds: the tracks
     * before this one, and this one with those after it.
     */
    fun playbackStateChanged(
        playbackState: PlaybackStateCompat?,
        durationMilliseconds: Long,
        previousTocDurationMilliseconds: Int,
        remainingTocDurationMilliseconds: Int,
    ) {
        durationMs = durationMilliseconds.coerceAtLeast(0)
        val position = currentPosition(playbackState).coerceIn(0, durationMs.coerceAtLeast(0))
        if (!isTracking) {
            seekBar.max = durationMs.toInt()
            seekBar.progress = position.toInt()
            showTrackTimes(position, durationMs)
        }
        if (previousTocDurationMilliseconds >= 0 && remainingTocDurationMilliseconds >= 0) {
            val before = previousTocDurationMilliseconds * 1000L
            val fromHere = remainingTocDurationMilliseconds * 1000L
            val left = (fromHere - position).coerceAtLeast(0)
            totalTimeRemainingLabel.text = "-" + DurationFormatter.formatSeconds((left / 1000).toInt())
            totalProgressListener.onUpdate((before + position).toInt(), (before + fromHere).toInt())
        }
    }

    private fun showTrackTimes(position: Long, duration: Long) {
        positionLabel.text = DurationFormatter.formatSeconds((position / 1000).toInt())
        remainingLabel.text = "-" + DurationFormatter.formatSeconds(((duration - position).coerceAtLeast(0) / 1000).toInt())
    }

    /** The state's position, moved on by the time since it was reported while playing. */
    private fun currentPosition(state: PlaybackStateCompat?): Long {
        state ?: return 0
        if (state.state != PlaybackStateCompat.STATE_PLAYING) return state.position
        val elapsed = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
        return state.position + (elapsed * state.playbackSpeed).toLong()
    }
}
