/*
 * Looks up playlist tracks' audio metadata in one authenticated POST. The guids are encoded once,
 * and the request is built inside a closure handed to TokenProviderDownload along with the token
 * trigger. The response's tracks are then put back into the caller's order.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setAccept
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.rxjava.Single
import java.net.URL

/**
 * Fetches the audio metadata of tracks by guid (POST {"track_guids": [...]} to [trackMetadataUrl]),
 * for the tracks of playlists.
 */
class TrackMetadataNetworking(
    private val trackMetadataUrl: URL,
    private val legacyNetworking: UrlDownloadFactory,
    networking: IUrlDownloadQueue,
    tokenProvider: TokenProvider,
    private val trigger: TokenProvider.TokenRequestTrigger,
    private val gson: Gson,
) {
    /**
     * Requests go through this helper, which gets a closure that builds the download rather than a
     * finished download.
     */
    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, networking)

    private class TrackMetadataResponse(@SerializedName("tracks") val tracks: List<AudioItem>?)

    /** The tracks' metadata, in the order of [guids]; tracks the service doesn't know are left out. */
    fun trackMetadata(guids: List<Guid>): Single<List<AudioItem>> {
        // An empty list answers at once, with no network call.
        if (guids.isEmpty()) return Single.just(emptyList())
        // Encoded once outside the closure, so every download the closure builds uploads the same
        // bytes.
        val body = gson.toJson(TrackMetadataBody(guids)).toByteArray()
        return tokenProviderDownload.perform(
            createDownload = {
                legacyNetworking.downloadToMemory(trackMetadataUrl).apply {
                    setRequestMethod(URLDownload.RequestMethod.POST)
                    setContentType(ContentType.JSON)
                    setAccept(ContentType.JSON)
                    setBytesToUpload(body)
                }
            },
            triggerTokenRequest = trigger,
        ).map { download ->
            val items = gson.fromJson(download.responseAsUTF8String, TrackMetadataResponse::class.java)?.tracks.orEmpty()
            // Tracks without a guid are dropped, and a null or empty response gives an empty
            // result.
            val byGuid = items.filter { it.guid != null }.associateBy { it.guid!! }
            // The output follows the requested order, and a guid asked for twice appears twice;
            // e.g. [a, b, a] with tracks for a and b gives [a, b, a].
            guids.mapNotNull { byGuid[it] }
        }
    }
}
