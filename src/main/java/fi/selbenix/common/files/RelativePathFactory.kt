package fi.selbenix.common.files

import java.io.File

/**
 * Converts between absolute paths and paths relative to [basePath], so that stored paths stay
 * valid when the base directory moves (e.g. the app data is restored under another path).
 */
class RelativePathFactory(basePath: String) {
    private val basePath: String = File(basePath).absolutePath.trimEnd(File.separatorChar)

    /** The path relative to the base; a path outside the base is returned unchanged. */
    fun relativePath(absolutePath: String): String {
        val path = File(absolutePath).absolutePath
        if (path == basePath) {
            return ""
        }
        val prefix = basePath + File.separator
        return if (path.startsWith(prefix)) path.substring(prefix.length) else absolutePath
    }

    /** The absolute path of a path relative to the base; an absolute path is returned unchanged. */
    fun absolutePath(relativePath: String): String {
        if (File(relativePath).isAbsolute) {
            return relativePath
        }
        return if (relativePath.isEmpty()) basePath else File(basePath, relativePath).absolutePath
    }
}
