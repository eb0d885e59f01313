/*
 * Holds one process-wide PromiseDownloader. configure must run before promiseDownloader() is
 * called.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.common.interfaces.IUrlDownloadQueue

object PromiseDownloaderHolder {
    private var promiseDownloader: PromiseDownloader? = null

    /**
     * A repeated call replaces the previous instance.
     */
    fun configure(downloadQueue: IUrlDownloadQueue) {
        promiseDownloader = PromiseDownloader(downloadQueue)
    }

    fun promiseDownloader(): PromiseDownloader {
        return promiseDownloader ?: throw IllegalStateException("Class not configured")
    }
}
