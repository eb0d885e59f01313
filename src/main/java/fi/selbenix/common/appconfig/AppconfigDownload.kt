package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * Downloads the app config at [url] into [store], conditionally on the etag of the stored one
 * (kept in [preferences]). A config that does not parse counts as a failed download. The callback
 * runs on the main thread.
 */
class AppconfigDownload<T : Any>(
    private val url: URL,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val store: AppconfigStore<T>,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val etagKey = "appconfig_etag:$url"

    fun download(callback: (EtagDownload.Result) -> Unit) {
        if (!networkStateProvider.isInternetConnectionAvailable) {
            mainHandler.post { callback(EtagDownload.Result.FAILED) }
            return
        }
        val download = downloadFactory.downloadToMemory(url)
        EtagDownload(download, downloadQueue).download(object : EtagDownload.Delegate {
            // Without a stored config the content is requested unconditionally.
            override var etag: String? = if (store.appconfig != null) preferences.getString(etagKey, null) else null

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                var outcome = result
                if (result == EtagDownload.Result.SUCCESS) {
                    val json = download.responseAsUTF8String
                    if (json != null && store.update(json)) {
                        preferences.edit().putString(etagKey, etag).apply()
                    } else {
                        outcome = EtagDownload.Result.FAILED
                    }
                }
                mainHandler.post { callback(outcome) }
            }
        })
    }
}
