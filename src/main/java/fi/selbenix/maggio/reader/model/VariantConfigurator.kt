package fi.selbenix.maggio.reader.model

import android.content.Context
import android.content.res.Configuration

/**
 * The issue variants (page image sets of different resolutions) this device can show, best first:
 * a large screen or a dense display prefers the high resolution set, the others the plain one.
 */
object VariantConfigurator {

    private const val VARIANT_HIGH_RESOLUTION = "android-hd"
    private const val VARIANT_STANDARD = "android"

    @JvmStatic
    fun buildPrioritizedSupportedVariantsList(context: Context): Array<String> {
        val resources = context.resources
        val screenLayoutSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        val isLargeScreen = screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
        val isDense = resources.displayMetrics.density >= 2.0f
        return if (isLargeScreen || isDense) {
            arrayOf(VARIANT_HIGH_RESOLUTION, VARIANT_STANDARD)
        } else {
            arrayOf(VARIANT_STANDARD, VARIANT_HIGH_RESOLUTION)
        }
    }
}
