/*
 * Posts one rating as JSON to the "by-user" path under a configurable prefix, using an
 * authenticated request. setPrefixUrl must run before sendRating; until then sendRating fails
 * without a request. The request is built in a closure for TokenProviderDownload, and the response
 * is reduced to Unit.
 */
package fi.selbenix.booklibraryui.ratings

import android.net.Uri
import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Guid
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setAccept
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.rxjava.Single
import java.net.URL

/** Sends the user's rating of an item: POST {"guid", "rating"} to <prefix>/by-user, as the user. */
class RatingUpload(
    private val downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    tokenProvider: TokenProvider,
) {
    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)
    /**
     * Null until setPrefixUrl runs; sendRating returns an IllegalStateException error while it is
     * null.
     */
    private var uploadUrl: URL? = null

    /**
     * Gson writes the annotated keys, giving e.g. {"guid": …, "rating": 4}.
     */
    private class RatingBody(@SerializedName("guid") val guid: Guid, @SerializedName("rating") val rating: Int)

    fun setPrefixUrl(prefixUrl: URL) {
        uploadUrl = URL(Uri.parse(prefixUrl.toString()).buildUpon().appendPath("by-user").build().toString())
    }

    fun sendRating(guid: Guid, value: Int): Single<Unit> {
        // The URL is read once here, so a later setPrefixUrl does not change a request already
        // started.
        val url = uploadUrl ?: return Single.error(IllegalStateException("No ratings URL"))
        val body = GsonProvider.defaultGson.toJson(RatingBody(guid, value)).toByteArray()
        // The response body is discarded, so callers only see completion or an error.
        return tokenProviderDownload.perform(
            createDownload = {
                downloadFactory.downloadToMemory(url).apply {
                    setRequestMethod(URLDownload.RequestMethod.POST)
                    setContentType(ContentType.JSON)
                    setAccept(ContentType.JSON)
                    setBytesToUpload(body)
                }
            },
            triggerTokenRequest = TokenProvider.TokenRequestTrigger.USER_RATINGS_GET,
        ).map { }
    }
}
