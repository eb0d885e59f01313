package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.valueOrThrow

/**
 * The suspending form of [UrlSingleFactory]: downloads run on [downloadQueue].
 */
class UrlAsyncFactory(downloadQueue: IUrlDownloadQueue) {
    private val singleFactory = UrlSingleFactory.make(downloadQueue)

    /**
     * Suspends until the response has come, and returns it whatever its status. Throws
     * [fi.selbenix.common.rx.DownloadError] when no response came. Cancelling the caller cancels
     * the download.
     */
    suspend fun downloadToMemory(request: UrlDownloadRequest): UrlSingleFactory.Memory =
        singleFactory.makeMemorySingle(request).valueOrThrow()
}
