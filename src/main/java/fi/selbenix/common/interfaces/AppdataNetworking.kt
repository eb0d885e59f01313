package fi.selbenix.common.interfaces

/**
 * The app data networking: a download queue that also creates its downloads. It is also the type
 * callers once named ads.interfaces.IAppdataNetworking.
 */
interface AppdataNetworking : IUrlDownloadQueue, UrlDownloadFactory
