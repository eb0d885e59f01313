package fi.selbenix.maggio.library.service

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.DownloadError
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

/**
 * Fetches the app config from the distribution service, stores it in [userProfile] and then
 * downloads the asset pack it names. The stored config's ETag is sent as If-None-Match, so an
 * unchanged config costs a 304.
 */
class AppConfigUpdater(
    private val context: Context,
    private val appId: String,
    private val userProfile: UserProfile,
    private val distributionServiceEndpoint: String,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val assetPackDownloader: AssetPackDownloader,
) {
    sealed class Result {
        /** A new app config was stored. */
        object Updated : Result()

        /** No app config came; [httpStatusCode] is null when no HTTP response came at all. */
        class Failed(val httpStatusCode: Int?) : Result()

        /** The stored app config is the current one. */
        object NotUpdated : Result()
    }

    /**
     * The asset pack is requested after every sync that leaves a config stored (whatever the sync
     * gave), since the pack is handed to the app anew in each process; a failed pack download is
     * logged and retried at the next sync.
     */
    suspend fun updateAppConfigAndAssetPack(): Result {
        val result = updateAppConfig()
        userProfile.appConfig?.assetPackManifestUrl?.let { manifestUrl ->
            assetPackDownloader.downloadAssetPack(manifestUrl)
        }
        return result
    }

    private suspend fun updateAppConfig(): Result {
        val url = try {
            appConfigUrl()
        } catch (e: MalformedURLException) {
            Log.error("Bad distribution service endpoint: $distributionServiceEndpoint", e)
            return Result.Failed(null)
        }
        // Without a stored config there is nothing for a 304 to refer to.
        val etag = if (userProfile.hasAppConfig()) userProfile.appConfigEtag else null
        val request = UrlDownloadRequest(url, headers = etag?.let { mapOf("If-None-Match" to it) })
        val response = try {
            urlAsyncFactory.downloadToMemory(request)
        } catch (e: DownloadError) {
            Log.warn("App config download failed: ${e.cause}")
            return Result.Failed(null)
        }
        return when (response.statusCode) {
            HttpURLConnection.HTTP_NOT_MODIFIED -> Result.NotUpdated
            in 200..299 -> {
                val json = String(response.bytes, Charsets.UTF_8)
                val responseEtag = response.headers.entries.firstOrNull { it.key.equals("ETag", ignoreCase = true) }?.value
                if (userProfile.setAppConfig(json, responseEtag)) {
                    Result.Updated
                } else {
                    Log.error("App config from $url does not parse")
                    Result.Failed(response.statusCode)
                }
            }
            else -> {
                Log.warn("App config download from $url failed with HTTP ${response.statusCode}")
                Result.Failed(response.statusCode)
            }
        }
    }

    /** <endpoint>?bundle_identifier=…&client_version=…&build_version=…&device_type=android */
    private fun appConfigUrl(): URL {
        val (clientVersion, buildVersion) = try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            (packageInfo.versionName ?: "") to PackageInfoCompat.getLongVersionCode(packageInfo).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            "" to ""
        }
        val query = listOf(
            "bundle_identifier" to appId,
            "client_version" to clientVersion,
            "build_version" to buildVersion,
            "device_type" to DEVICE_TYPE,
        ).joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }
        return URL("$distributionServiceEndpoint?$query")
    }

    private companion object {
        const val DEVICE_TYPE = "android"
    }
}
