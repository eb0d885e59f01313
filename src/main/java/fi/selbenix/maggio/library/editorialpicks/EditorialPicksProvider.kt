/*
 * Downloads an EditorialPicksGroup as JSON from a fixed URL through a download queue and caches
 * the last good result. load sends the stored ETag as If-None-Match and parses a 200 or 206 body
 * with Gson. It saves the new ETag only when parsing succeeds. After a failed, unmodified or
 * unparseable response the cached group stays, and the completion receives it.
 */
package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL

class EditorialPicksProvider(private val url: URL, private val downloadQueue: IUrlDownloadQueue) {
    /**
     * Holds the ETag of the last parsed response. It is null until then, so the first request
     * carries no If-None-Match header.
     */
    private var eTag: String? = null
    /**
     * While this is above zero, load drops its download result without calling the completion.
     */
    private var editRequestsCount: Int = 0
    var lastEditorialPicksGroup: EditorialPicksGroup? = null

    fun load(completion: (EditorialPicksGroup?) -> Unit) {
        val download = this.downloadQueue.urlDownloadFactory.downloadToMemory(this.url)
        this.eTag?.let { download.setRequestHeader("If-None-Match", it) }

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, isSuccessful: Boolean, exception: Exception?) {
                // Results are ignored while edit requests are pending
                if (this@EditorialPicksProvider.editRequestsCount > 0) {
                    // Returning here skips the completion as well, so the caller gets no callback
                    // for this load.
                    return
                }

                var resultGroup: EditorialPicksGroup? = null
                if (isSuccessful && (download.httpStatusCode == 200 ||
                                download.httpStatusCode == 206)) {
                    try {
                        val jsonData = download.responseAsUTF8String
                        val modelClassType = object : TypeToken<EditorialPicksGroup>() {}.type
                        val resultFromGson: EditorialPicksGroup? = Gson().fromJson(jsonData, modelClassType)

                        this@EditorialPicksProvider.eTag = download.etag
                        resultGroup = resultFromGson
                    } catch (e: Exception) {
                        Log.error(e)
                    }
                }

                // A 304 reply, for example, leaves resultGroup null, so the previous group is kept
                // and handed on. The completion may therefore receive null only if nothing was
                // ever parsed.
                this@EditorialPicksProvider.lastEditorialPicksGroup = resultGroup ?: this@EditorialPicksProvider.lastEditorialPicksGroup
                completion?.invoke(this@EditorialPicksProvider.lastEditorialPicksGroup)
            }
        })

        this.downloadQueue.queueDownload(download)
    }
}
