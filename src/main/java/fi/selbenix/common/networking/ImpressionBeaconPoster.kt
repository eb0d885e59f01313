package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadListener
import java.net.MalformedURLException
import java.net.URL

/**
 * Tells an article's impression beacons that the article was shown: each beacon URL is requested
 * once on [queue]; the answer is not read. A beacon that is no URL is skipped.
 */
class ImpressionBeaconPoster private constructor(private val queue: IUrlDownloadQueue) {

    fun postToBeacons(beacons: List<String>) {
        beacons.forEach { beacon ->
            val url = try {
                URL(beacon)
            } catch (e: MalformedURLException) {
                Log.warn("Impression beacon skipped, not a URL: $beacon")
                return@forEach
            }
            val download = queue.urlDownloadFactory.downloadToMemory(url)
            download.setListener(object : URLDownloadListener {
                override fun downloadSucceeded(download: URLDownload) {
                    Log.debug { "Impression beacon posted: $beacon" }
                }

                override fun downloadFailed(download: URLDownload, error: Exception?) {
                    Log.warn("Impression beacon failed: $beacon (${error?.message})")
                }
            })
            queue.queueDownload(download)
        }
    }

    companion object {
        /** A poster that requests the beacons through [queue]'s URL downloads. */
        @JvmStatic
        fun makeURLDownloading(queue: IUrlDownloadQueue): ImpressionBeaconPoster = ImpressionBeaconPoster(queue)
    }
}
