/*
 * Relays media3 player events to an AudiobookAudioPlayer: of the listener callbacks, only playback
 * state changes and player errors act, and the rest are left empty. State changes become buffering
 * updates, playback state reports or the end of playback. An error, unless it is a timeout while
 * releasing, tears down the media player, keeps the last known position on the audiobook player
 * and reports a permanent error to that player's listener.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.exoplayer.ExoTimeoutException

import fi.selbenix.common.Log

class AudioPlayerEventListener(private val audiobookPlayer: AudiobookAudioPlayer) : Player.Listener {
  override fun onCues(cues: MutableList<Cue>) {
  }

  override fun onCues(cueGroup: CueGroup) {
  }

  override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {
  }

  override fun onAudioSessionIdChanged(audioSessionId: Int) {
  }

  override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
  }

  override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {
  }

  override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {
  }

  override fun onEvents(player: Player, events: Player.Events) {
  }

  override fun onIsLoadingChanged(isLoading: Boolean) {
  }

  override fun onIsPlayingChanged(isPlaying: Boolean) {
  }

  override fun onLoadingChanged(isLoading: Boolean) {
  }

  override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {
  }

  override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
  }

  override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
  }

  override fun onMetadata(metadata: Metadata) {
  }

  override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
  }

  override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
  }

  /**
   * Idle is only logged. Buffering always reports not playing, while ready asks the current media
   * player whether it plays (false when there is none) before the state info is sent.
   */
  override fun onPlaybackStateChanged(playbackState: Int) {
    when (playbackState) {
      Player.STATE_IDLE -> Log.debug { "Player is idle" }
      Player.STATE_BUFFERING -> audiobookPlayer.handleBuffering(buffering = true, playing = false)
      Player.STATE_READY -> {
        val mediaPlayer = audiobookPlayer.mediaPlayer?.value
        val playing = mediaPlayer?.isPlaying() ?: false
        audiobookPlayer.handleBuffering(buffering = false, playing)
        audiobookPlayer.sendPlaybackStateInfo()
      }
      // Ended hands the rest to the audiobook player; any other state value is ignored.
      Player.STATE_ENDED -> audiobookPlayer.onPlaybackEnded()
    }
  }

  override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
  }

  override fun onPlayerError(playbackException: PlaybackException) {
    Log.error(playbackException)

    val cause = playbackException.cause
    // A timeout of the release operation ends here with only the log entry: the media player is
    // neither released nor cleared, and no error reaches the listener.
    val isTimeout = cause is ExoTimeoutException &&
      cause.timeoutOperation == ExoTimeoutException.TIMEOUT_OPERATION_RELEASE

    if (isTimeout) {
      return
    }

    val mediaPlayer = audiobookPlayer.mediaPlayer?.value

    // The state info is read before the release below, while the media player still exists. If
    // reading it throws, the failure is logged as a warning and the info is null, so the error is
    // still reported; otherwise its state is overwritten with 7.
    val playbackStateInfo = mediaPlayer?.let {
        runCatching {
            audiobookPlayer.playbackStateInfo(it)
        }.onFailure {
            Log.warn(it)
        }.getOrNull()
    }?.copy(state = 7)
    // Released without reporting finished playback. The kept position is null when there was no
    // media player or no state info.
    mediaPlayer?.release(reportPlaybackFinished = false)
    audiobookPlayer.playbackPositionOnError = playbackStateInfo?.position
    audiobookPlayer.mediaPlayer = null
    // The listener gets the exception's cause when it has one. For an HTTP data source failure it
    // also gets an extra entry with the request's data spec as text; otherwise the extras are
    // null.
    this.audiobookPlayer.listener?.onPermanentPlayerError(
      playbackException.cause ?: playbackException,
      playbackStateInfo,
      AudiobookAudioPlayer.ErrorSource.PLAYER,
      if (cause is HttpDataSourceException) hashMapOf("Data spec" to cause.dataSpec.toString()) else null
    )
  }

  /**
   * Errors are handled in onPlayerError only; this and the callbacks below do nothing.
   */
  override fun onPlayerErrorChanged(playbackException: PlaybackException?) {
  }

  override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
  }

  override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {
  }

  override fun onPositionDiscontinuity(reason: Int) {
  }

  override fun onPositionDiscontinuity(
    oldPosition: Player.PositionInfo,
    newPosition: Player.PositionInfo,
    reason: Int,
  ) {
  }

  override fun onRenderedFirstFrame() {
  }

  override fun onRepeatModeChanged(repeatMode: Int) {
  }

  override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {
  }

  override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {
  }

  override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
  }

  override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {
  }

  override fun onSurfaceSizeChanged(width: Int, height: Int) {
  }

  override fun onTimelineChanged(timeline: Timeline, reason: Int) {
  }

  override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
  }

  override fun onTracksChanged(tracks: Tracks) {
  }

  override fun onVideoSizeChanged(videoSize: VideoSize) {
  }

  override fun onVolumeChanged(volume: Float) {
  }
}
