/*
 * Events describing one track's offline download as it is queued, progresses, completes, fails or
 * is deleted; each carries that track's guid.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

sealed class OfflineTrackEvent {
    data class Queued(val trackGuid: Guid) : OfflineTrackEvent()
    data class Downloaded(val trackGuid: Guid) : OfflineTrackEvent()
    /**
     * Carries bytes received so far and the total content length.
     */
    data class Progress(val trackGuid: Guid, val downloadedBytes: Long, val contentLength: Long) : OfflineTrackEvent()
    data class Deleted(val trackGuid: Guid) : OfflineTrackEvent()
    data class DownloadFailed(val trackGuid: Guid, val error: Throwable) : OfflineTrackEvent()
}
