/*
 * Builds ready-to-send in-memory HTTP requests for a position sync service under baseURL:
 * registering a user, registering a device, fetching remote positions and uploading one position.
 * Each method appends one path segment to the base URL and gets an in-memory download from
 * downloadFactory. It then sets the request method and the JSON content and accept types.
 * Depending on the call it also attaches a UTF-8 body or an If-None-Match etag, then returns the
 * download to the caller.
 */
package fi.selbenix.booklibraryui.position

import android.net.Uri
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setAccept
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.common.urldownload.setIfNoneMatch
import java.net.URL

class NetworkingDownloadFactory(
    var baseURL: URL,
    private val downloadFactory: UrlDownloadFactory,
) {
    fun registerUser(): URLDownload {
        // Going through Uri.Builder lets appendPath add an encoded segment after any path the base
        // already has; for example a base path /api becomes /api/userRegistration.
        val uriBuilder = Uri.parse(baseURL.toString()).buildUpon()
        uriBuilder.appendPath("userRegistration")
        val url = URL(uriBuilder.build().toString())
        val download = downloadFactory.downloadToMemory(url)
        download.setRequestMethod(URLDownload.RequestMethod.POST)
        download.setContentType(ContentType.JSON)
        download.setAccept(ContentType.JSON)
        return download
    }

    fun registerDevice(message: String): URLDownload {
        val uriBuilder = Uri.parse(baseURL.toString()).buildUpon()
        uriBuilder.appendPath("deviceRegistration")
        val url = URL(uriBuilder.build().toString())
        val download = downloadFactory.downloadToMemory(url)
        download.setRequestMethod(URLDownload.RequestMethod.POST)
        download.setContentType(ContentType.JSON)
        download.setAccept(ContentType.JSON)

        // The message is sent as UTF-8 bytes, matching the JSON content type set above.
        download.setBytesToUpload(message.toByteArray(Charsets.UTF_8))
        return download
    }

    fun remotePositions(userKey: String, etag: String?): URLDownload {
        val uriBuilder = Uri.parse(baseURL.toString()).buildUpon()
        uriBuilder.appendPath("positions")
        // The key is encoded as a query value, so characters such as & or spaces do not break the
        // query string.
        uriBuilder.appendQueryParameter("user_key", userKey)
        val url = URL(uriBuilder.build().toString())
        val download = downloadFactory.downloadToMemory(url)
        download.setRequestMethod(URLDownload.RequestMethod.GET)
        download.setContentType(ContentType.JSON)
        download.setAccept(ContentType.JSON)
        download.setIfNoneMatch(etag)
        return download
    }

    fun uploadPosition(message: String): URLDownload {
        val uriBuilder = Uri.parse(baseURL.toString()).buildUpon()
        uriBuilder.appendPath("position")
        val url = URL(uriBuilder.build().toString())
        val download = downloadFactory.downloadToMemory(url)
        download.setRequestMethod(URLDownload.RequestMethod.POST)
        download.setContentType(ContentType.JSON)
        download.setAccept(ContentType.JSON)

        download.setBytesToUpload(message.toByteArray(Charsets.UTF_8))
        return download
    }
}
