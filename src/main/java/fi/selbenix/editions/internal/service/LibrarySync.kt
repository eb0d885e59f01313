/*
 * Downloads the issue list anonymously and keeps the local issues file and its ETag in step with
 * the server. syncIssues checks the enabling providers, broadcasts a sync start on the UI thread
 * and starts the request. Its completion moves to the background executor, where
 * onSyncIssuesRequestCompleted handles the status code. A 200 body is written to disk, its ETag is
 * stored and the catalog reloads on the UI thread, while a 304 just ends the sync as successful.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import android.preference.PreferenceManager

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.util.DataStorage

import java.util.Date
import java.util.concurrent.Executor

internal class LibrarySync(
    private val context: Context,
    private val distributionServiceProvider: DistributionServiceProvider,
    private val backgroundExecutor: Executor,
    private val issueCatalog: IssueCatalog,
    private val syncBroadcaster: SyncBroadcaster,
    private val isMaggioEnabledProvider: () -> Boolean,
    private val canSyncIssuesProvider: () -> Boolean,
    private val issuesEtagStore: IssuesEtagStore,
    private val storageLocationProvider: () -> StorageOption,
    private val errorReporter: ((String, Throwable?) -> Unit?)?,
    private val onIssuesUpdatedCallback: ((etag: String, updateFromNetwork: Boolean) -> Unit?)? = null) {

    /**
     * The same key goes to broadcastStartSync and broadcastEndSync, which pairs the end of a sync
     * with its start.
     */
    private val syncKey = 300
    private val mainExecutor = UiThreadExecutor
    /**
     * Holds the cancelables of issue requests started by syncIssues; cancelUpdates cancels them
     * all and empties the set.
     */
    private var currentRequests: HashSet<Cancelable> = HashSet()

    /**
     * Posts the end broadcast to the UI thread, so code running on the background executor can
     * call it directly.
     */
    private fun broadcastOnSyncFinished(success: Boolean) {
        this.mainExecutor.execute {
            syncBroadcaster.broadcastEndSync(syncKey, success)
        }
    }

    /**
     * Runs on the main executor after the issues file is written: the catalog reloads it, then the
     * callback gets the new etag and the sync ends with the catalog's result.
     */
    private fun onSyncCompletedRunnable(etag: String?): Runnable = Runnable {
        issueCatalog.updateIssues { success ->
            this.onIssuesUpdatedCallback?.invoke(etag ?: "", true)
            broadcastOnSyncFinished(success)
        }
    }

    /**
     * Synchronized so that two completions running on the background executor at once don't
     * interleave their writes of the etag, the file and the timestamp.
     */
    @Synchronized
    private fun onSyncIssuesRequestCompleted(download: URLDownload, success: Boolean, exception: Exception?) {
        if (!success) {
            Log.warn("sync issues finished with error", exception)

            broadcastOnSyncFinished(false)

            return
        }

        val status = download.httpStatusCode

        val allBytes = download.downloadedBytes
        if (allBytes.isEmpty() && status != 304) {
            // an empty body is only expected for 304 (not modified); otherwise the cached etag is dropped
            this.errorReporter?.invoke("sync issues request finished with no data, but status was not 304 - status: $status, we'll clear the etag", null)

            this.issuesEtagStore.setEtag(null)

            broadcastOnSyncFinished(false)

            return
        }

        try {
            // This etag is only used to log the 304 case.
            val etag: String? = this.issuesEtagStore.etag

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

            Log.debug("status is: $status")

            // A 200 replaces the issues file and a 304 keeps it; any other status is reported and
            // counts as a failed sync.
            when (status) {
                304 -> {
                    Log.debug("not modified, etag: $etag")

                    broadcastOnSyncFinished(true)
                }

                200 -> {
                    // When no file comes back, nothing is written and the stored etag is left
                    // unchanged.
                    val file = DataStorage.issuesJsonFile(context, storageLocationProvider())
                    if (file != null) {
                        if (Helpers.saveBytesToDisk(file, allBytes)) {
                            // The next request asks with this etag, so an unchanged list comes back as 304.
                            this.issuesEtagStore.setEtag(download.etag)
                            this.mainExecutor.execute(this.onSyncCompletedRunnable(download.etag))
                        } else {
                            broadcastOnSyncFinished(false)
                        }

                    } else {
                        this.errorReporter?.invoke("unexpected error saving issues metadata file", null)
                        broadcastOnSyncFinished(false)
                    }
                }

                else -> {
                    this.errorReporter?.invoke("unexpected code from issues: $status", null)

                    broadcastOnSyncFinished(false)
                }
            }

            // The timestamp is stored for both answered statuses after the when block, whether or
            // not the 200 body was saved.
            if (status == 200 || status == 304) {
                val now = Date()

                // remember when the issues were last evaluated
                sharedPreferences.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, now.time).apply()
            }
        } catch (ex: Exception) {
            // Any exception from the storage lookup, the disk write or the preferences is reported
            // along with the download's sizes, and the sync ends as failed.
            this.errorReporter?.invoke("unexpected error while loading issues, http status: ${download.httpStatusCode}, expected content length: ${download.expectedTotalContentLength}, downloaded content length: ${download.receivedResponseLength}", ex)

            broadcastOnSyncFinished(false)
        }
    }

    /**
     * Cancels every tracked request and empties the set. Downloads that then report as canceled
     * end their sync with a failure broadcast and no processing.
     */
    fun cancelUpdates() {
        for (currentRequest in currentRequests) {
            currentRequest.cancel()
        }

        currentRequests.clear()
    }


    /**
     * Does nothing when either provider says no. Otherwise the start broadcast is queued on the UI
     * thread before the request begins.
     */
    fun syncIssues() {
        if (!canSyncIssuesProvider()) {
            Log.warn("no appconfig present, not synchronizing issues")
            return
        }

        if (!isMaggioEnabledProvider()) {
            return
        }

        this.mainExecutor.execute {
            syncBroadcaster.broadcastStartSync(syncKey)
        }

        val cancelable = distributionServiceProvider.newContentService().performGetIssuesAnonymousRequest(object : DistributionServiceHelper.DistributionServiceCallback {
            override fun onRequestFinished(download: URLDownload, success: Boolean, exception: Exception?) {
                currentRequests.remove(download)

                // A canceled download skips processing entirely and ends the sync as failed.
                if (download.isCanceled) {
                    mainExecutor.execute {
                        syncBroadcaster.broadcastEndSync(syncKey, false)
                    }
                    return
                }

                // Status handling, the disk write and the preference edits run on the background
                // executor, off the callback's thread.
                backgroundExecutor.execute {
                    onSyncIssuesRequestCompleted(download, success, exception)
                }
            }
        })

        currentRequests.add(cancelable)
    }

    companion object {
        private const val KEY_LAST_SYNC_TIMESTAMP = "LibrarySync.lastSyncTimestamp"
    }
}
