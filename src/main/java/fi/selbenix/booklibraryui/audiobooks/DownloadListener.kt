/*
 * Turns Media3 DownloadManager callbacks into OfflineTrackEvent values on a shared publish
 * subject, keyed by the Guid parsed from each download request id. While a download is in the
 * downloading state, a 500 ms interval timer on the given scheduler republishes its progress. The
 * timer's disposable is kept per Guid in trackedDownloads. Completed, failed, restarting,
 * removing, stopped and removed downloads dispose that timer and drop the entry.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.scheduler.Requirements
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class DownloadListener(
    private val offlineTrackEventsPublisher: PublishSubject<OfflineTrackEvent>,
    private val scheduler: Scheduler
) : DownloadManager.Listener {
    // Guid to the tracked download and its progress update timer disposable
    private val trackedDownloads = mutableMapOf<Guid, Pair<Download, Disposable?>>()

    private fun publishDownloadProgress(
        guid: Guid,
        download: Download
    ) {
        // contentLength comes straight from Media3 and can be C.LENGTH_UNSET when the total size
        // is unknown.
        offlineTrackEventsPublisher.onNext(
            OfflineTrackEvent.Progress(guid, download.bytesDownloaded, download.contentLength)
        )
    }

    /**
     * Publishes once immediately, then starts a timer only when this Download object differs by
     * reference from the stored one. A missing entry also counts as different.
     */
    private fun startProgressUpdates(guid: Guid, download: Download) {
        publishDownloadProgress(guid, download)

        val trackEntry = trackedDownloads[guid]
        // When the manager delivers a new Download instance for the same Guid, the old timer is
        // disposed and a new one captures the new instance. A repeated call with the same instance
        // keeps the running timer.
        if (trackEntry?.first !== download) {
            trackEntry?.second?.dispose()

            // The interval's first tick comes after 500 ms, which is why the progress was already
            // published above.
            val timer = Observable.interval(500, TimeUnit.MILLISECONDS, scheduler)
            val timerDisposable = timer.subscribe {
                publishDownloadProgress(guid, download)
            }

            trackedDownloads[guid] = Pair(download, timerDisposable)
        }
    }

    private fun stopProgressUpdates(guid: Guid) {
        // Does nothing when the Guid has no entry, so repeated stop calls for one download are
        // harmless.
        val trackEntry = trackedDownloads.remove(guid)
        trackEntry?.second?.dispose()
    }

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        val downloadGuid = Guid.newGuid(download.request.id)
        // Requests whose id does not parse as a Guid are ignored, so no event or timer exists for
        // them.
        if (downloadGuid == null) {
            return
        }

        Log.verbose {
            "id: $downloadGuid, state: ${download.state}, bytes downloaded: ${download.bytesDownloaded}"
        }

        when (download.state) {
            Download.STATE_DOWNLOADING -> {
                startProgressUpdates(downloadGuid, download)
            }
            Download.STATE_QUEUED -> {
                // Publishes the event and leaves trackedDownloads unchanged.
                offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Queued(downloadGuid))
            }
            Download.STATE_COMPLETED -> {
                stopProgressUpdates(downloadGuid)
                offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Downloaded(downloadGuid))
            }
            Download.STATE_FAILED -> {
                stopProgressUpdates(downloadGuid)
                // finalException is nullable, so an exception is created to keep DownloadFailed
                // non-null.
                val exception = finalException ?: Exception("Failed with no exception")
                Log.error { "Failed: $exception" }
                offlineTrackEventsPublisher.onNext(OfflineTrackEvent.DownloadFailed(downloadGuid, exception))
            }
            Download.STATE_RESTARTING -> {
                // Restarting, removing and stopped only stop the timer and publish nothing.
                stopProgressUpdates(downloadGuid)
            }
            Download.STATE_REMOVING -> {
                stopProgressUpdates(downloadGuid)
            }
            Download.STATE_STOPPED -> {
                stopProgressUpdates(downloadGuid)
            }
        }
    }

    public override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        val downloadGuid = Guid.newGuid(download.request.id)
        if (downloadGuid == null) {
            return
        }

        Log.debug { "Download removed: $downloadGuid" }
        // The timer is disposed before Deleted is published.
        stopProgressUpdates(downloadGuid)
        offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Deleted(downloadGuid))
    }

    /**
     * The remaining callbacks are empty, so manager-level changes produce no events.
     */
    public override fun onInitialized(downloadManager: DownloadManager) {
    }

    public override fun onIdle(downloadManager: DownloadManager) {
    }

    public override fun onDownloadsPausedChanged(downloadManager: DownloadManager, downloadsPaused: Boolean) {
    }

    public override fun onRequirementsStateChanged(
        downloadManager: DownloadManager,
        requirements: Requirements,
        notMetRequirements: Int
    ) {
    }

    public override fun onWaitingForRequirementsChanged(
        downloadManager: DownloadManager,
        waitingForRequirements: Boolean
    ) {
    }
}
