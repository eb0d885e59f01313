/*
 * Builds the User-Agent from the package info and Build fields, and turns every character outside
 * printable ASCII into '?'. It gives null when the package manager cannot find the app's own
 * package.
 */
package fi.selbenix.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * The User-Agent the app sends: "<package>/<version name> (<version code>; Android <release>;
 * <manufacturer> <model>)".
 */
object UserAgent {
    @JvmStatic
    fun getUserAgent(context: Context): String? {
        return try {
            val packageName = context.packageName
            val info = context.packageManager.getPackageInfo(packageName, 0)
            // Android 9 (API 28) added the long version code; older releases have only the int
            // one, which is widened here.
            val versionCode = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
            val device = "${Build.MANUFACTURER} ${Build.MODEL}"
            lossyAscii("$packageName/${info.versionName} ($versionCode; Android ${Build.VERSION.RELEASE}; $device)")
        } catch (e: PackageManager.NameNotFoundException) {
            Log.warn(e)
            null
        }
    }

    // Header values must be printable ASCII.
    private fun lossyAscii(string: String): String =
        string.map { if (it in ' '..'~') it else '?' }.joinToString("")
}
