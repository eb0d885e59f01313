/*
 * Wraps a nullable ExoPlayer so each player call is guarded. Any exception is logged, the player
 * reference is dropped, and errorCallback is posted to the current looper's handler instead of
 * being run inline. After an error or release, mediaPlayer is null and every call does nothing,
 * returning defaults: -1 for position and duration, null for params and false for isPlaying.
 * Positions and durations are narrowed from Long milliseconds to Int.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed

class MediaPlayerWrapper(
    mediaPlayer: ExoPlayer?,
    private val errorCallback: (Exception) -> Unit
) {
    /**
     * Readable outside but set only here: release and postErrorCallback are the only places that
     * clear it.
     */
    var mediaPlayer: ExoPlayer? = mediaPlayer
        private set

    /**
     * Clearing the player first turns later calls into no-ops. Posting with zero delay lets the
     * current call return before errorCallback runs.
     */
    private fun postErrorCallback(e: Exception) {
        Log.error(e)
        mediaPlayer = null
        AndroidVersionUtils.currentLooperHandler().postDelayed(0L) { this.errorCallback.invoke(e) }
    }

    /**
     * The player is stopped only if it is playing. If release throws and postErrors is false, the
     * exception is swallowed and mediaPlayer stays non-null.
     */
    fun release(postErrors: Boolean = true) {
        try {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.stop()
            }
            mediaPlayer?.release()
            mediaPlayer = null
        } catch (e: Exception) {
            if (postErrors) {
                postErrorCallback(e)
            }
        }
    }

    val currentPosition: Int
        get() {
            // -1 stands for no player or a failed read. Long milliseconds are truncated to Int by
            // toInt.
            var result = -1
            try {
                mediaPlayer?.let {
                    result = it.currentPosition.toInt()
                }
            } catch (e: Exception) {
                postErrorCallback(e)
            }

            return result
        }

    fun seekTo(position: Int) {
        try {
            // The Int position is widened to Long milliseconds for ExoPlayer.
            mediaPlayer?.seekTo(position.toLong())
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    val duration: Int
        get() {
            var result = -1
            try {
                mediaPlayer?.let {
                    result = it.duration.toInt()
                }
            } catch (e: Exception) {
                postErrorCallback(e)
            }

            return result
        }

    var playbackParams: PlaybackParameters?
        get() {
            var result: PlaybackParameters? = null
            try {
                mediaPlayer?.let {
                    result = it.playbackParameters
                }
            } catch (e: Exception) {
                postErrorCallback(e)
            }

            return result
        }
        set(value) {
            try {
                // A null value is only logged as a warning, and the player's current parameters
                // stay unchanged.
                if (value != null) {
                    mediaPlayer?.playbackParameters = value
                } else {
                    Log.warn { "No params given" }
                }
            } catch (e: Exception) {
                postErrorCallback(e)
            }
        }

    val isPlaying: Boolean
        get() {
            var result = false
            try {
                mediaPlayer?.let {
                    result = it.isPlaying
                }
            } catch (e: Exception) {
                postErrorCallback(e)
            }
            return result
        }

    fun pause() {
        try {
            mediaPlayer?.pause()
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun start() {
        try {
            mediaPlayer?.play()
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun stop() {
        try {
            mediaPlayer?.stop()
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

}
