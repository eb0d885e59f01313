/*
 * Turns list and item names into list service requests without sending them. Each request builds
 * its URL before its headers, so a malformed URL throws before a missing token does.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.URLDownload
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json

/**
 * Builds the list service's requests, authorized with the user's JWT: GET [baseUrl] for all
 * lists, POST / DELETE [baseUrl]/{list}/{item} to add or remove an item.
 */
class ListAPI(
    private val baseUrl: String,
    private val gson: Json,
    private val tokenProvider: () -> String?,
) {
    /**
     * A null body is sent as an empty JSON object, "{}", and the JSON content type is added to the
     * bearer header.
     */
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun addRequest(list: String, item: String, body: String?): UrlDownloadRequest =
        UrlDownloadRequest(
            itemUrl(list, item),
            headers = headers() + ("Content-Type" to "application/json"),
            method = URLDownload.RequestMethod.POST,
            body = (body ?: "{}").toByteArray(),
        )

    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun deleteRequest(list: String, item: String): UrlDownloadRequest =
        UrlDownloadRequest(itemUrl(list, item), headers = headers(), method = URLDownload.RequestMethod.DELETE)

    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun getAllRequest(): UrlDownloadRequest =
        UrlDownloadRequest(URL(baseUrl), headers = headers())

    private fun headers(): Map<String, String> {
        // The token is asked for on every request. A null one throws rather than letting an
        // unauthorized request be built.
        val token = tokenProvider() ?: throw AuthenticationNotFoundException()
        return mapOf("Authorization" to "Bearer $token")
    }

    /**
     * A trailing slash of the base is dropped: a base ending in "lists/" with list "a" and item
     * "b" gives "lists/a/b".
     */
    private fun itemUrl(list: String, item: String): URL =
        URL("${baseUrl.trimEnd('/')}/${encode(list)}/${encode(item)}")

    /**
     * URLEncoder encodes for forms and turns a space into "+", so the replace makes it "%20" for a
     * path: "my list" becomes "my%20list". A literal "+" was already encoded as "%2B", so the
     * replace leaves it alone.
     */
    private fun encode(part: String): String = URLEncoder.encode(part, "UTF-8").replace("+", "%20")
}
