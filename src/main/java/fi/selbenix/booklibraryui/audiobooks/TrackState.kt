/*
 * The download lifecycle of one track, from none through queued and downloading to downloaded or
 * failed.
 */
package fi.selbenix.booklibraryui.audiobooks

sealed class TrackState {
  object None: TrackState()
  object Queued: TrackState()
  data class Downloading(var downloadedBytes: Long, val contentLength: Long): TrackState()
  object Downloaded: TrackState()
  data class Failed(val error: Throwable): TrackState()
}
