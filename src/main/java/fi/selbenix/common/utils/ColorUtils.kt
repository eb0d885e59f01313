package fi.selbenix.common.utils

import android.graphics.Color

object ColorUtils {
    /**
     * An opaque color from "RRGGBB" or "#RRGGBB" (also "AARRGGBB" with alpha); black when the
     * string does not parse.
     */
    @JvmStatic
    fun colorFromRGBHexString(string: String?): Int {
        val hex = string?.trim()?.removePrefix("#") ?: return Color.BLACK
        val value = hex.toLongOrNull(16) ?: return Color.BLACK
        return when (hex.length) {
            6 -> (0xFF000000 or value).toInt()
            8 -> value.toInt()
            else -> Color.BLACK
        }
    }

    /** The color with its alpha replaced by [alpha] (0–255). */
    @JvmStatic
    fun setAlphaComponent(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)
}
