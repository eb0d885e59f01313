package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

/** Creates downloads that keep the response body in memory or write it to a file. */
interface UrlDownloadFactory {
    fun downloadToMemory(url: URL): URLDownload

    fun downloadToFile(url: URL, destinationFile: File): URLDownload
}
