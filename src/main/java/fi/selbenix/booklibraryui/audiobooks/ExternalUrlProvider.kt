package fi.selbenix.booklibraryui.audiobooks

import java.net.URL

/** URLs the audio layer gets from the host: the DRM licence server's. */
interface ExternalUrlProvider {
    val licenseUrl: URL?
}
