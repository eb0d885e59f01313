package fi.selbenix.maggio.library.util

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.UserProfile
import kotlin.math.roundToInt

object UIUtils {

    /** [dp] in pixels on the display of [context]. */
    @JvmStatic
    fun convertDpToPixels(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)
            .roundToInt()

    /** The theme's action bar height (?attr/actionBarSize) in pixels, 0 when the theme has none. */
    @JvmStatic
    fun actionBarHeight(context: Context): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return 0
        }
        return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    }

    /** Scrolls [recyclerView] back to its first item (nothing when there is no view). */
    @JvmStatic
    fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) {
        recyclerView?.scrollToPosition(0)
    }

    /**
     * Gives the status bar the top bar's background colour from the app config, for the window's
     * current theme, with dark icons on a light colour. Without that colour the window is left as
     * it is.
     */
    @JvmStatic
    fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) {
        val colorGroup = userProfile.appConfig?.topBarConfig?.backgroundColor ?: return
        val color = colorGroup.colorForCurrentTheme(window.context)
        @Suppress("DEPRECATION")
        window.statusBarColor = color
        val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = luminance > 0.5
    }
}
