package fi.selbenix.common.files

import fi.selbenix.common.Helpers

/**
 * File names derived from URLs: the same URL always gives the same name, different URLs
 * different names, and the name holds only characters every file system accepts.
 */
object SafeFileNamer {
    /** The lowercase hex SHA-256 of the URL (64 characters of [0-9a-f]). */
    @JvmStatic
    fun uniqueFileSystemSafePathComponentFromUrl(url: String): String = Helpers.sha256Hash(url)
}
