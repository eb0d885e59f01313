package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

/**
 * The signed-in user's issue page bookmarks at the bookmarks service [url] (none when the app config
 * names none): GET lists them (a JSON
 * array of `{"issue_uuid", "page_number", "description", "thumbnail_url"}`), POST adds one and
 * DELETE `?issue_uuid=&page_number=` removes one, each with the user's authorization. The last list
 * is kept in [preferences], so [lastBookmarks] has it at once. Callbacks run on the main thread.
 */
class BookmarksProvider(
    private val url: URL?,
    downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val userProfile: UserProfile,
    private val authorizationTokenRefresher: AuthorizationTokenRefresher,
) : BookmarksGateway {
    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The list of the last load, null before any. */
    val lastBookmarks: List<Bookmark>?
        get() = preferences.getString(KEY_BOOKMARKS, null)?.let { parse(it) }

    /** Loads the list; [callback] gets it, or null when it couldn't be had. */
    fun load(callback: (List<Bookmark>?) -> Unit) {
        val url = url
        if (url == null) {
            mainHandler.post { callback(null) }
            return
        }
        request({ UrlDownloadRequest(url, headers = it) }) { statusCode, text ->
            val bookmarks = if (statusCode == 200) text?.let { parse(it) } else null
            if (bookmarks != null) {
                preferences.edit().putString(KEY_BOOKMARKS, text).apply()
            }
            callback(bookmarks)
        }
    }

    override fun addBookmark(pageNumber: Int, issueUuid: String, callback: BookmarksGateway.BookmarksGatewayCallback?) {
        val url = url ?: return fail(callback)
        val body = JSONObject().put(KEY_ISSUE_UUID, issueUuid).put(KEY_PAGE_NUMBER, pageNumber).toString()
        request({
            UrlDownloadRequest(
                url,
                headers = it + ("Content-Type" to "application/json"),
                method = URLDownload.RequestMethod.POST,
                body = body.toByteArray(Charsets.UTF_8),
            )
        }) { statusCode, _ -> callback?.onRequestFinished(statusCode / 100 == 2) }
    }

    override fun removeBookmark(pageNumber: Int, issueUuid: String, callback: BookmarksGateway.BookmarksGatewayCallback?) {
        val url = url ?: return fail(callback)
        val query = "$KEY_ISSUE_UUID=${java.net.URLEncoder.encode(issueUuid, "UTF-8")}&$KEY_PAGE_NUMBER=$pageNumber"
        val separator = if (url.query == null) "?" else "&"
        request({ UrlDownloadRequest(URL("$url$separator$query"), headers = it, method = URLDownload.RequestMethod.DELETE) }) { statusCode, _ -> callback?.onRequestFinished(statusCode / 100 == 2) }
    }

    /** Forgets the kept list (on sign-out). */
    fun clear() {
        preferences.edit().remove(KEY_BOOKMARKS).apply()
    }

    private fun fail(callback: BookmarksGateway.BookmarksGatewayCallback?) {
        mainHandler.post { callback?.onRequestFinished(false) }
    }

    private fun headers(): Map<String, String> =
        userProfile.authorization?.let { mapOf("Authorization" to it) }.orEmpty()

    /**
     * Makes the request that [build] makes of the authorization headers. Without an authorization, or when the service
     * refuses it (401), the user's token is first refreshed, once.
     */
    private fun request(build: (Map<String, String>) -> UrlDownloadRequest, refreshed: Boolean = false, completion: (Int, String?) -> Unit) {
        fun refreshAndRetry() = authorizationTokenRefresher.refreshAuthorizationToken { token ->
            if (token == null) mainHandler.post { completion(401, null) } else request(build, true, completion)
        }
        if (userProfile.authorization == null) {
            if (refreshed) mainHandler.post { completion(401, null) } else refreshAndRetry()
            return
        }
        urlSingleFactory.makeMemorySingle(build(headers())).subscribe({ memory ->
            val text = String(memory.bytes, Charsets.UTF_8)
            if (memory.statusCode == 401 && !refreshed) refreshAndRetry() else mainHandler.post { completion(memory.statusCode, text) }
        }, { error ->
            Log.warn("Bookmarks request failed: $error")
            mainHandler.post { completion(0, null) }
        })
    }

    private fun parse(text: String): List<Bookmark>? = try {
        val array = JSONArray(text)
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Bookmark(
                issueUuid = item.getString(KEY_ISSUE_UUID),
                pageNumber = item.getInt(KEY_PAGE_NUMBER),
                description = item.optString("description"),
                thumbnailUrl = item.optString("thumbnail_url").takeIf { it.isNotEmpty() && !item.isNull("thumbnail_url") }?.let { URL(it) },
            )
        }
    } catch (e: Exception) {
        Log.warn("Could not read bookmarks: $e")
        null
    }

    private companion object {
        const val KEY_BOOKMARKS = "fi.selbenix.maggio.library.bookmarks.list"
        const val KEY_ISSUE_UUID = "issue_uuid"
        const val KEY_PAGE_NUMBER = "page_number"
    }
}
