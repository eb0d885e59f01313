/*
 * Wraps a URL download queue so that every queued download yields a Kovenant promise. queue sets
 * itself as the download's listener, stores a deferred keyed by that download and hands the
 * download to the queue. onCompletion later takes that deferred out of the map and resolves or
 * rejects it.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload

import java.util.HashMap

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class PromiseDownloader(private val downloadQueue: IUrlDownloadQueue) : URLDownload.Listener() {
    private val downloads = HashMap<URLDownload, Deferred<URLDownload, Exception>>()
    val urlDownloadFactory: UrlDownloadFactory = downloadQueue.urlDownloadFactory

    /**
     * Removing the entry on lookup settles each deferred at most once. Completions for unknown
     * downloads return null and are ignored.
     */
    private fun promiseForDownload(download: URLDownload): Deferred<URLDownload, Exception>? {
        val deferred = downloads.get(download)
        if (deferred != null) {
            downloads.remove(download)
            return deferred
        }
        return null
    }

    override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
        promiseForDownload(download)?.let { deferred ->
            if (success) {
                deferred.resolve(download)
            } else {
                // A failure reported without an exception is rejected with a generic one.
                deferred.reject(error ?: Exception("Error downloading article"))
            }
        }
    }

    fun queue(download: URLDownload, atFront: Boolean = false): Promise<URLDownload, Exception> {
        // The listener and map entry are set before queueing, so a completion cannot arrive before
        // its deferred exists.
        download.setListener(this)
        val deferred = deferred<URLDownload, Exception>()
        // Queueing the same download again replaces the earlier deferred in the map.
        downloads.put(download, deferred)
        downloadQueue.queueDownload(download, atFront)
        return deferred.promise
    }
}
