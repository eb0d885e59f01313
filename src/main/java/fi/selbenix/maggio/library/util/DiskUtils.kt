/*
 * Reads StatFs for the data directory afresh on each call and reports sizes in whole megabytes,
 * rounded down.
 */
package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

/**
 * The size of the device's data storage, in megabytes.
 */
object DiskUtils {
    private const val BYTES_IN_MEGABYTE = 1024L * 1024L

    private fun dataStats() = StatFs(Environment.getDataDirectory().path)

    @JvmStatic
    fun totalSpace(): Long = dataStats().totalBytes / BYTES_IN_MEGABYTE

    @JvmStatic
    fun freeSpace(): Long = dataStats().availableBytes / BYTES_IN_MEGABYTE

    /**
     * Used space is total minus available bytes, so space reserved from apps counts as used.
     */
    @JvmStatic
    fun usedSpace(): Long = dataStats().let { (it.totalBytes - it.availableBytes) / BYTES_IN_MEGABYTE }
}
