package fi.selbenix.common.analytics

import android.graphics.Point
import android.view.Display
import fi.selbenix.common.Orientation

/** Device facts as analytics reports them. */
object AnalyticsUtils {
    /** Portrait when the display is taller than wide, else landscape. */
    @JvmStatic
    fun getOrientationFromResolution(display: Display): Orientation {
        val size = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        return if (size.y > size.x) Orientation.PORTRAIT else Orientation.LANDSCAPE
    }

    @JvmStatic
    fun getAnalyticsOrientation(orientation: Orientation): String = when (orientation) {
        Orientation.PORTRAIT -> "Portrait"
        Orientation.LANDSCAPE -> "Landscape"
    }
}
