/*
 * Wraps the remote playlist endpoints: listing all playlists, creating or editing one by posting
 * JSON, and deleting one. Each call builds an in-memory download from urlFactory and hands it,
 * with the token request trigger, to tokenProviderDownload. The finished download is then mapped
 * to a parsed result inside a Single. The list call keeps an ETag in preferences under one key and
 * sends it as If-None-Match. It stores a new ETag after a fresh body and removes it on flush, on
 * error or through clearEtag.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.SharedPreferences

import com.google.gson.Gson

import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload.RequestMethod
import fi.selbenix.common.urldownload.setAccept
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.common.urldownload.setIfNoneMatch
import fi.selbenix.rxjava.Single

import java.net.URL
import java.util.Date

class PlaylistsNetworking(
    prefixUrl: URL,
    private val downloadFactory: UrlDownloadFactory,
    tokenProvider: TokenProvider,
    private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger,
    downloadQueue: IUrlDownloadQueue,
    gson: Gson,
    private val preferences: SharedPreferences,
) {
    private val urlFactory = UrlFactory(prefixUrl)
    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)
    /**
     * This is a copy of the given Gson with DateParser registered for Date, so the caller's
     * instance is not changed and every parse here uses that adapter.
     */
    private val gson = with(gson.newBuilder()) {
        registerTypeAdapter(Date::class.java, DateParser())
        create()
    }

    fun allPlaylists(flush: Boolean = false): Single<Optional<PlaylistsResponse>> {
        // Flushing removes the stored ETag before the request, so no If-None-Match header is sent.
        if(flush) {
            preferences.editAndApply { remove(allPlaylistsEtagKey) }
        }

        return tokenProviderDownload.perform(
            createDownload = {
                downloadFactory.downloadToMemory(urlFactory.allPlaylistsUrl).apply {
                    requestMethod = RequestMethod.GET
                    setContentType(ContentType.JSON)
                    setAccept(ContentType.JSON)
                    // The ETag is read inside createDownload, so each download built from this
                    // lambda uses the value stored at that moment.
                    preferences.getString(allPlaylistsEtagKey, null)?.let {
                        setIfNoneMatch(it)
                    }
                }
            },

            triggerTokenRequest = tokenProviderRequestTrigger,
        ).map { download ->
            val response = if (download.httpStatusCode == 304) null else {
                gson.fromJson(download.responseAsUTF8String, PlaylistsResponse::class.java)
            }

            // In case of 304 we keep the same etag we used
            response?.let {
                // Only a freshly parsed body saves the ETag, and a response without an ETag header
                // leaves the stored value untouched.
                download.etag?.let { etag ->
                    preferences.editAndApply {
                        putString(allPlaylistsEtagKey, etag)
                    }
                }
            }

            Optional(response)
        }.doOnError {
            preferences.editAndApply {
                remove(allPlaylistsEtagKey)
            }
        }
    }

    fun clearEtag() {
        preferences.editAndApply {
            remove(allPlaylistsEtagKey)
        }
    }

    fun createPlaylist(edit: PlaylistEdit): Single<PlaylistResponse> {
        return playlistEdit(edit)
    }

    fun deletePlaylist(playlistId: Guid): Single<Unit> = tokenProviderDownload.perform(
        createDownload = {
            downloadFactory.downloadToMemory(urlFactory.playlistUrl(playlistId)).apply {
                requestMethod = RequestMethod.DELETE
                setContentType(ContentType.JSON)
                setAccept(ContentType.JSON)
            }
        },

        triggerTokenRequest = tokenProviderRequestTrigger
    ).map { }

    fun editPlaylist(playlistId: Guid, edit: PlaylistEdit): Single<PlaylistResponse> {
        // An edit must carry previousRevision; when the assertion fails, a failed Single is
        // returned and nothing is sent.
        if (!RAssert.assert(edit.previousRevision != null)) {
            return Single.error(IllegalArgumentException("Previous revision not set"))
        }

        return playlistEdit(edit, playlistId)
    }

    fun updatePrefixUrl(prefixUrl: URL) {
        urlFactory.updatePrefixUrl(prefixUrl)
    }

    /**
     * Without playlistId the edit goes to createPlaylistUrl, and with one it goes to that
     * playlist's URL, both as POST.
     */
    private fun playlistEdit(edit: PlaylistEdit, playlistId: Guid? = null): Single<PlaylistResponse> {
        val json = gson.toJson(edit)
        val url = playlistId?.let { urlFactory.playlistUrl(playlistId) } ?: urlFactory.createPlaylistUrl

        return tokenProviderDownload.perform(
            createDownload = {
                downloadFactory.downloadToMemory(url).apply {
                    requestMethod = RequestMethod.POST
                    setContentType(ContentType.JSON)
                    setAccept(ContentType.JSON)

                    // The body is the UTF-8 bytes of the edit, serialized once before the download
                    // is built.
                    bytesToUpload = json.toByteArray()
                }
            },

            triggerTokenRequest = tokenProviderRequestTrigger,
        ).map { download ->
            gson.fromJson(download.responseAsUTF8String, PlaylistResponse::class.java)
        }
    }

    companion object {
        private const val allPlaylistsEtagKey = "playlistsetag"
    }
}
