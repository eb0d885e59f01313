package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import java.io.File

/** Creates the directory and its parents when missing; false if it still does not exist. */
fun ensureDirExists(dir: File): Boolean {
    if (dir.isDirectory) return true
    if (!dir.mkdirs() && !dir.isDirectory) {
        Log.error("Could not create directory: $dir")
        return false
    }
    return true
}
