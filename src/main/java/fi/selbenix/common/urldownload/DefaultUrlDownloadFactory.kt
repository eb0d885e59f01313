package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File
import java.net.URL

/** Plain downloads: the body in memory, or in the given file. */
fun defaultUrlDownloadFactory(): UrlDownloadFactory = object : UrlDownloadFactory {
    override fun downloadToMemory(url: URL): URLDownload = URLDownload(url)

    override fun downloadToFile(url: URL, destinationFile: File): URLDownload = URLDownload(url, destinationFile)
}
