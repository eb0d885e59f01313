/*
 * Derives a file name from a URL's last path segment with any query removed, falling back to
 * "file" when the path ends in a slash.
 */
package fi.selbenix.booklibraryui.audiobooks

import java.net.URL

val URL.filename: String
    get() {
        val resource = this.toString()
                .let {
                    val queryIndex = it.indexOf('?')
                    if (queryIndex > 0) it.substring(0, queryIndex) else it
                }
                .takeIf { !it.endsWith("/") }
                ?.let {
                    val lastSlash = it.lastIndexOf('/') + 1
                    if (lastSlash > 0) it.substring(lastSlash) else null
                }
                ?: "file"

        // The split is at the first dot, so "b.tar.gz" gives name "b" and extension ".tar.gz";
        // with no dot the extension stays null.
        val dotIndex = resource.indexOf('.')
        var name: String= resource
        var extension: String? = null
        if (dotIndex >= 0) {
            extension = resource.substring(dotIndex)
            name = resource.substring(0, dotIndex)
        }

        return name + (extension ?: "")
    }
