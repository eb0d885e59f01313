package fi.selbenix.editions.internal.entitlements

/** Receives the download info of an issue, or the error that kept it from being fetched. */
internal fun interface DownloadInfoCallback {
    fun completion(info: DistDownloadInfo?, exception: Exception?, error: DistDownloadInfoNetworkGateway.Error?)
}
