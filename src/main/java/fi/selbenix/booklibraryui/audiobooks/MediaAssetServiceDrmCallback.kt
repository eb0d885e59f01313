/*
 * Performs DRM license requests for one audio asset on top of HttpMediaDrmCallback, logging each
 * key request as a breadcrumb by type. For Widevine, the device challenge is base64-encoded into a
 * JSON body with the asset and key ids, and the base64 License field of the JSON reply is
 * returned. For ClearKey, an empty body is sent, and the raw response is returned and also stored
 * in the shared cache by key id. Failures are reported and rethrown; provisioning is passed
 * straight through, with timeouts left unreported.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.util.Base64
import androidx.media3.common.C
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import java.net.SocketTimeoutException
import java.util.UUID
import org.json.JSONObject

class MediaAssetServiceDrmCallback(
    private val audioAsset: AudioAsset,
    private val token: String?,
    private val httpMediaDrmCallback: HttpMediaDrmCallback,
    private val clearKeyLicenseCache: MutableMap<String, ByteArray>,
) : MediaDrmCallback {
    private fun performExecuteKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        when (request.requestType) {
            ExoMediaDrm.KeyRequest.REQUEST_TYPE_INITIAL -> {
                RichieErrorReporting.addBreadcrumb("Key request type: initial")
            }

            ExoMediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL -> {
                RichieErrorReporting.addBreadcrumb("Key request type: renewal")
            }

            ExoMediaDrm.KeyRequest.REQUEST_TYPE_RELEASE -> {
                RichieErrorReporting.addBreadcrumb("Key request type: release")
            }

            ExoMediaDrm.KeyRequest.REQUEST_TYPE_NONE -> {
                RichieErrorReporting.addBreadcrumb("Key request type: none")
                // A NONE request needs no license, so an empty response is returned without any
                // network call.
                return ByteArray(0)
            }

            ExoMediaDrm.KeyRequest.REQUEST_TYPE_UPDATE -> {
                RichieErrorReporting.addBreadcrumb("Key request type: update")
            }

            ExoMediaDrm.KeyRequest.REQUEST_TYPE_UNKNOWN -> {
                RichieErrorReporting.addBreadcrumb("Key request type: unknown")
            }
        }

        token?.let {
            // The header is set on the wrapped callback, so it also stays on that callback's later
            // requests.
            httpMediaDrmCallback.setKeyRequestProperty("Authorization", "Bearer $token")
        }
        return when (uuid) {
            C.WIDEVINE_UUID -> {
                Log.debug { "Getting Widevine license" }

                val encodedPayload = Base64.encode(request.data, Base64.DEFAULT)
                val bodyString = JSONObject().apply {
                        put("Payload", String(encodedPayload, Charsets.UTF_8))
                        put("AccessDomain", ACCESS_DOMAIN)
                        put("AssetID", audioAsset.assetId.toString())
                        // A null key id removes the KeyID entry, since JSONObject.put drops a
                        // mapping given a null value.
                        put("KeyID", audioAsset.audioKeyId)
                    }.toString()
                val body = bodyString.toByteArray(Charsets.UTF_8)
                val motifyKeyRequest = ExoMediaDrm.KeyRequest(body, request.licenseServerUrl, request.requestType)
                val requestOnResponseData = httpMediaDrmCallback.executeKeyRequest(uuid, motifyKeyRequest)
                val jsonResponse = JSONObject(String(requestOnResponseData, Charsets.UTF_8))
                // This throws JSONException if the reply lacks License; executeKeyRequest then
                // reports and rethrows it.
                val license = jsonResponse.getString("License")
                Base64.decode(license, Base64.DEFAULT)
            }

            C.CLEARKEY_UUID -> {
                Log.debug { "Getting ClearKey license" }
                val moddifyKeyRequest = ExoMediaDrm.KeyRequest(ByteArray(0), request.licenseServerUrl, request.requestType)
                val requestOnResponseData = httpMediaDrmCallback.executeKeyRequest(uuid, moddifyKeyRequest)
                // Caching lets later managers from DrmSessionManagerFactory play with
                // LocalMediaDrmCallback instead of requesting again. Nothing is cached without a
                // key id.
                audioAsset.audioKeyId?.let { clearKeyLicenseCache[it] = requestOnResponseData }

                requestOnResponseData
            }
            else -> throw IllegalArgumentException("Unsupported protection scheme")
        }
    }

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        try {
            return performExecuteKeyRequest(uuid, request)
        } catch (e: Exception) {
            sendErrorReport("Error performing key request", e)
            // The exception is rethrown so the player still sees the key request fail after the
            // report.
            throw e
        }
    }

    override fun executeProvisionRequest(
        uuid: UUID,
        request: ExoMediaDrm.ProvisionRequest,
    ): ByteArray {
        try {
            return httpMediaDrmCallback.executeProvisionRequest(uuid, request)
        } catch(e: Exception) {
            // Timeouts are not reported
            if (e.cause is SocketTimeoutException) {
                throw e
            }
            sendErrorReport("Error when performing provision request", e)
            throw e
        }
    }
}
