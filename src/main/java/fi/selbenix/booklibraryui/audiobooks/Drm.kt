/*
 * Supports the audiobook player's DRM setup. drmScheme picks the DRM scheme data to use from a
 * media format. formatFromManifest downloads a DASH manifest and reads a representation's format,
 * including its DRM init data. performReprovisionRequest runs a Widevine provisioning round trip
 * over HTTP, and reprovisionRequestSingle wraps it to run on the IO scheduler. sendErrorReport is
 * the shared reporter for DRM failures and adds connection details when a Cronet request failed on
 * an unknown host.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.media.MediaDrm
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.StatsDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.dash.manifest.Representation
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.source.LoadEventInfo
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.net.URL
import java.net.UnknownHostException
import java.util.UUID

internal const val ACCESS_DOMAIN = "fi.selbenix.audiobooks"

/**
 * Only ClearKey and Widevine entries can be chosen, and a later match replaces an earlier one
 * until one equals preferredSchemeUuid, which is returned at once. Example: entries [Widevine,
 * ClearKey] with ClearKey preferred select Widevine at index 0, then ClearKey at index 1, and
 * return it. With a preference that is neither scheme, the last ClearKey or Widevine entry is
 * returned.
 */
fun drmScheme(format: Format?, preferredSchemeUuid: UUID): DrmInitData.SchemeData? {
    // A null format, or one without DRM init data, gives zero iterations, so the result is null.
    val numberOfSchemes = format?.drmInitData?.schemeDataCount ?: 0
    var selectedScheme: DrmInitData.SchemeData? = null
    for (i in 0 until numberOfSchemes) {
        format?.drmInitData?.get(i)?.let { scheme ->
            if (scheme.uuid == C.CLEARKEY_UUID || scheme.uuid == C.WIDEVINE_UUID) {
                selectedScheme = scheme
            }
            if (selectedScheme?.uuid == preferredSchemeUuid) {
                return selectedScheme
            }
        }
    }
    return selectedScheme
}

// Loads the DASH manifest and reads the format of its first video or audio representation
fun formatFromManifest(dataSourceFactory: DataSource.Factory, url: URL): Format? {
    val dataSource = dataSourceFactory.createDataSource()
    val dataSpec = DataSpec.Builder()
        .setUri(Uri.parse(url.toString()))
        .setFlags(DataSpec.FLAG_ALLOW_GZIP)
        .build()
    val parser = DashManifestParser()

    val statsDataSource = StatsDataSource(dataSource)
    LoadEventInfo.getNewId()
    statsDataSource.resetBytesRead()
    val inputStream = DataSourceInputStream(statsDataSource, dataSpec)

    val dashManifest: DashManifest = try {
        inputStream.open()
        // This is read after open, so it is the URI actually being read, which differs from url
        // after a redirect. The parser resolves relative manifest URLs against it, and the !!
        // throws if the source reports no URI.
        val uri = dataSource.uri!!
        parser.parse(uri, inputStream)
    } finally {
        // The stream is closed even when open or parse throws.
        Util.closeQuietly(inputStream)
    }
    // Only the first period is examined. DashUtil tries its first video representation before
    // audio, so an audio-only manifest falls through to the audio one; the format read from the
    // initialization segment gets the manifest-only fields (ID, label, DRM init data) filled in,
    // and without an initialization segment the manifest's own format is returned.
    val period = dashManifest.getPeriod(0)
    return DashUtil.loadFormatWithDrmInitData(dataSource, period)
}

fun performReprovisionRequest() {
    val httpDataSourceFactory = DefaultHttpDataSource.Factory()
    val properties = hashMapOf<String, String>()
    val mediaDrm = MediaDrm(C.WIDEVINE_UUID)
    try {
        val request = mediaDrm.provisionRequest
        val data = request.data
        val dataSpec = DataSpec.Builder()
            .setUri(Uri.parse("${request.defaultUrl}&signedRequest=${Util.fromUtf8Bytes(data)}"))
            .setHttpMethod(DataSpec.HTTP_METHOD_POST)
            .build()
        val inputStream = DataSourceInputStream(httpDataSourceFactory.createDataSource(), dataSpec)
        val response = try {
            Util.toByteArray(inputStream)
        } finally {
            Util.closeQuietly(inputStream)
        }
        // If the response is rejected this throws, and the finally block still releases the
        // MediaDrm instance.
        mediaDrm.provideProvisionResponse(response)
    } finally {
        mediaDrm.release()
    }
}

fun reprovisionRequestSingle(): Single<Unit> {
    // Nothing runs until the Single is subscribed, and then the blocking HTTP and MediaDrm work
    // runs on the IO scheduler.
    return Single.fromCallable { performReprovisionRequest() }.subscribeOn(Schedulers.io())
}

internal fun sendErrorReport(message: String, exception: Exception) {
    val cause = exception.cause
    // Only the direct cause is checked, one level deep. A match gets a fixed title in place of
    // message plus extra Cronet fields, and the function returns so only one report is sent.
    if (cause is CronetDataSource.OpenException && cause.cause is UnknownHostException) {
        RichieErrorReporting.sendErrorReport(
            "Unknown host exception in DRM request",
            "Exception info",
            mapOf(
                "Exception message" to exception.message,
                "Exception class name" to exception.javaClass.name,
                "Data spec" to cause.dataSpec.toString(),
                "Cronet connection status" to cause.cronetConnectionStatus,
                "ExoPlayer error reason" to cause.reason,
            ),
        )
        return
    }
    RichieErrorReporting.sendErrorReport(
        message,
        "Exception info",
        mapOf(
            "Exception message" to exception.message,
            "Exception class name" to exception.javaClass.name,
        ),
    )
}
