/*
 * States a download-progress stream reports: waiting, byte totals, a finished track, all tracks
 * done, or a failure.
 */
package fi.selbenix.booklibraryui.audiobooks

sealed class DownloadProgress {

    object Waiting : DownloadProgress()
    data class TrackDownloaded(val track: Track) : DownloadProgress()
    data class Progress(val bytesDownloaded: Long, val bytesExpected: Long) : DownloadProgress()
    data class DownloadFailed(val error: Throwable) : DownloadProgress()
    object AllTracksDownloaded : DownloadProgress()
}
