package fi.selbenix.maggio.library

import fi.selbenix.common.urldownload.UrlDownloadQueueSettings

/** Lets the library's debug mode change the settings of the URL download queues. */
object UrlDownloadQueueSettingsPrivateApi {
    /** Read when a queue builds its engine, so it applies to queues created afterwards. */
    @JvmStatic
    fun setCertificatePinningDisabled(disabled: Boolean) {
        UrlDownloadQueueSettings.isCertificatePinningDisabled = disabled
    }
}
