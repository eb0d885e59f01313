package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.UUID

/** A track's media item with the asset it plays and the offline licence it needs, if any. */
data class MediaItemWrapper(
    val audioAsset: AudioAsset,
    val localLicense: LocalLicense?,
    val mediaItem: MediaItem,
)

/** A licence stored on the device: the DRM [scheme], the stream's [format] and the licence bytes. */
class LocalLicense(
    val format: Format?,
    val scheme: UUID,
    val licenseBytes: ByteArray?,
)

/** An offline Widevine key set id, and whether it is stored by key id or (legacy) by track. */
class KeySetId(val bytes: ByteArray, val source: Source) {
    enum class Source {
        KEY_ID,
        TRACK,
    }
}

/** The playback URL service's answer: where the stream of an asset is. */
class PlaybackUrlResponse(val url: URL)

/** The player's buffering: media3's defaults (spoken audio needs no larger buffers). */
fun loadControl(): LoadControl = DefaultLoadControl.Builder().build()

/**
 * The preferences that keep ClearKey licences. On a device these would be encrypted with a key of
 * the Android key store, which the JVM host lacks; they are private app preferences here.
 */
fun createEncryptedPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("fi.selbenix.audiobooks.clearkey", Context.MODE_PRIVATE)

/** The device's DRM (MediaDrm). */
object RichieFrameworkMediaDrm {
    @JvmField
    val DEFAULT_PROVIDER: ExoMediaDrm.Provider = FrameworkMediaDrm.DEFAULT_PROVIDER
}

/**
 * Fetches the ClearKey licence of [audioAsset] from [url] (POST, empty body, bearer [token]) and
 * stores it, unless one is stored already and [force] is false.
 */
suspend fun OfflineLicenseStore.downloadClearKeyLicenseBlock(
    urlAsyncFactory: UrlAsyncFactory,
    url: URL,
    token: String?,
    audioAsset: AudioAsset,
    force: Boolean,
) {
    if (!force && clearKeyLicense(audioAsset) != null) return
    val response = urlAsyncFactory.downloadToMemory(
        UrlDownloadRequest(
            url = url,
            headers = token?.let { mapOf("Authorization" to "Bearer $it") },
            method = URLDownload.RequestMethod.POST,
            body = ByteArray(0),
        ),
    )
    if (response.statusCode !in 200..299) {
        throw AudiobooksError.BadHttpStatus(url, response.statusCode)
    }
    storeClearKeyLicense(audioAsset, response.bytes)
}
