/*
 * Builds a DefaultDrmSessionManager per audio asset and picks where its license comes from: a
 * stored ClearKey license, a ClearKey license kept in memory from an earlier request, or an HTTP
 * request made through MediaAssetServiceDrmCallback. The in-memory cache is shared with every
 * callback this factory creates. A ClearKey response fetched once is therefore reused by later
 * managers for the same key id.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DrmSessionManagerFactory(
    private val externalUrlProvider: ExternalUrlProvider,
    private val httpDataSourceFactory: HttpDataSource.Factory,
) {
    // In-memory ClearKey licenses by audio key id
    private val clearKeyLicenseCache: ConcurrentHashMap<String, ByteArray> = ConcurrentHashMap()

    fun drmSessionManager(
        audioAsset: AudioAsset,
        token: String?,
        scheme: UUID,
        localLicense: LocalLicense? = null,
    ): DrmSessionManager {
        val cacheKey = audioAsset.audioKeyId
        val key = cacheKey?.let { clearKeyLicenseCache.get(it) }
        // A cached license is used only when the requested scheme is ClearKey; for Widevine a
        // cache hit is ignored.
        val keyRequestData = if (key != null && scheme == C.CLEARKEY_UUID) {
            key
        } else {
            null
        }
        // A stored ClearKey license wins, then the memory cache, then the network. The second
        // value is an offline key set id. It is set only on the network path, from a stored
        // license of another scheme.
        val (mediaDrmCallback, keyRequestData2) = if (localLicense != null && localLicense.scheme == C.CLEARKEY_UUID) {
            Log.debug { "Using local ClearKey license" }
            LocalMediaDrmCallback(requireNotNull(localLicense.licenseBytes) { "No ClearKey licence bytes" }) to null
        }
        else if (keyRequestData != null) {
            Log.debug { "Using memory-cached ClearKey license" }
            LocalMediaDrmCallback(keyRequestData) to null
        }
        else {
            if (localLicense != null) {
                Log.debug { "Playing local Widevine content" }
            }
            // With forcing off, HttpMediaDrmCallback uses the license URL carried in the key
            // request when there is one, and falls back to the configured URL otherwise.
            val baseMediaDrmCallback = HttpMediaDrmCallback(
                externalUrlProvider.licenseUrl?.toString(),
                false,
                httpDataSourceFactory,
            )
            MediaAssetServiceDrmCallback(audioAsset, token, baseMediaDrmCallback, clearKeyLicenseCache) to localLicense?.licenseBytes
        }
        val mediaDrmSessionManager = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(scheme, RichieFrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(false)
            .setPlayClearSamplesWithoutKeys(false)
            .setUseDrmSessionsForClearContent()
            .build(mediaDrmCallback)
        // setMode is called right after build, before any session is acquired, which setMode
        // requires. Playback then uses the stored keys.
        keyRequestData2?.let { mediaDrmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, it) }
        return mediaDrmSessionManager
    }

    fun drmSessionManagerProvider(
        token: String?,
        audioAsset: AudioAsset,
        scheme: UUID,
        localLicense: LocalLicense?,
    ): DrmSessionManagerProvider {
        return DrmSessionManagerProvider { drmSessionManager(audioAsset, token, scheme, localLicense) }
    }

}
