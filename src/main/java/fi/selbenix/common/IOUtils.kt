package fi.selbenix.common

import java.io.File

object IOUtils {
    /** Deletes the directory with all it holds; a failure is logged, not thrown. */
    @JvmStatic
    fun deleteDirQuietly(directory: File?) {
        directory ?: return
        try {
            if (!Helpers.deleteDirectory(directory)) {
                Log.warn("Could not delete all of ${directory.path}")
            }
        } catch (e: SecurityException) {
            Log.warn("Could not delete ${directory.path}", e)
        }
    }
}
