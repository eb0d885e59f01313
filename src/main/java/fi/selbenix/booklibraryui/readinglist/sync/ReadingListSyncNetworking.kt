/*
 * Sends pending reading list edits to the server and parses the reading list it returns. update
 * builds a request factory that posts the edits as JSON, or makes a plain GET when there are none.
 * It passes that factory to a TokenProviderDownload along with the token request trigger. The
 * response body is decoded as a ReadingListResponse using a Gson configured for NewState and the
 * sync Date format.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import java.net.URL
import java.util.Date

class ReadingListSyncNetworking(
        prefixUrl: URL,
        legacyNetworking: UrlDownloadFactory,
        tokenProvider: TokenProvider,
        trigger: TokenProvider.TokenRequestTrigger,
        networking: IUrlDownloadQueue,
        gson: Gson) {
    private val url: URL = prefixUrl
    private val downloadFactory: UrlDownloadFactory = legacyNetworking
    private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger = trigger
    private val downloadQueue: IUrlDownloadQueue = networking
    private val gson: Gson
    private val tokenProviderDownload: TokenProviderDownload
    /**
     * Update the reading lists with the provided edits
     *
     * @param identifiedEdits List of edits to upload to the remote server.
     */
    fun update(identifiedEdits: List<IdentifiedReadingListEdit>): Single<ReadingListResponse> {
        // Builds a new request each time it is invoked and stamps synced with the current time.
        val downloadFunc = fun(): URLDownload {
            val download = downloadFactory.downloadToMemory(url)
            // An empty edit list turns the call into a plain fetch of the server's reading list.
            download.setRequestMethod(if (identifiedEdits.isNotEmpty()) URLDownload.RequestMethod.POST else URLDownload.RequestMethod.GET)
            download.setContentType("application/json")

            if (identifiedEdits.isNotEmpty()) {
                val editsList = identifiedEdits.map { it.edit }
                val editsContainer = ReadingListEdits(
                        edits = editsList,
                        synced = Date()
                )
                // If serialization fails, the error is logged and the request still goes out as a
                // POST with no body.
                val json = try {
                    gson.toJson(editsContainer)
                } catch (e: Exception) {
                    Log.warn(e)
                    null
                }
                json?.let {
                    download.setBytesToUpload(it.toByteArray())
                }
            }
            return download
        }

        // The response body is read as UTF-8 and mapped to a ReadingListResponse, whose items may
        // be null.
        return tokenProviderDownload.perform(downloadFunc, tokenProviderRequestTrigger)
                .map { download: URLDownload -> gson.fromJson(download.responseAsUTF8String, ReadingListResponse::class.java) }
    }

    /**
     * Runs after the property initializers, so downloadQueue is already assigned when
     * tokenProviderDownload is built.
     */
    init {
        this.gson = gson.newBuilder()
                .registerTypeAdapter(ReadingListEdit.NewState::class.java, NewStateParser())
                .registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
                .registerTypeAdapter(Date::class.java, ReadingListSyncDateDeserializerFactory.create())
                .create()
        tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)
    }
}
