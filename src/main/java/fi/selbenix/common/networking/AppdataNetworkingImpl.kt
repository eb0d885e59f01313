/*
 * Implements both app data networking interfaces. The delegated default factory creates the
 * downloads, and each queue operation is forwarded unchanged to the wrapped URLDownloadQueue. A
 * caller may pass its own queue; otherwise the JvmOverloads constructor builds one on the
 * application context, so no activity context is kept.
 */
package fi.selbenix.common.networking

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.urldownload.defaultUrlDownloadFactory

/** The app data networking: plain downloads, run on a URLDownloadQueue of its own. */
class AppdataNetworkingImpl @JvmOverloads constructor(
    context: Context,
    private val queue: URLDownloadQueue = URLDownloadQueue("Appdata networking", context.applicationContext)
) : AppdataNetworking, UrlDownloadFactory by defaultUrlDownloadFactory() {

    /**
     * Returns this object because the class itself delegates UrlDownloadFactory, so downloads
     * created through the queue's factory come from the same default factory.
     */
    override val urlDownloadFactory: UrlDownloadFactory
        get() = this

    override fun queueDownload(download: URLDownload) {
        queue.queueDownload(download)
    }

    override fun queueDownload(download: URLDownload, forceFirst: Boolean) {
        queue.queueDownload(download, forceFirst)
    }

    override fun cancelAllDownloads() {
        queue.cancelAllDownloads()
    }

    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        queue.prioritizeDownloadWithCancellationOfPreviousInstances(download)
    }

    override fun setMaxConcurrentDownloads(maxConcurrent: Int) {
        queue.setMaxConcurrentDownloads(maxConcurrent)
    }
}
