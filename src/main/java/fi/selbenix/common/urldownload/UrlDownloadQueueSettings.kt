package fi.selbenix.common.urldownload

/** Settings shared by every URLDownloadQueue; read when a queue builds its engine. */
object UrlDownloadQueueSettings {
    /** Debug builds may turn off the public key pins of the app's own hosts. */
    @JvmStatic
    var isCertificatePinningDisabled: Boolean = false
}
