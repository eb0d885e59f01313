/*
 * Holds a colour for the light and dark themes and picks one by the context's night-mode setting.
 * It writes itself into a Parcel that CREATOR reads back in the same field order.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

/**
 * A colour with a light-theme value and an optional dark-theme value. Without a dark value the
 * light one is used in both themes.
 */
class ColorGroup(val light: Int, val dark: Int? = null) : Parcelable {

    fun colorForCurrentTheme(context: Context): Int {
        // Only UI_MODE_NIGHT_YES picks the dark value; NIGHT_NO and an undefined night mode both
        // use light.
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (nightMode == Configuration.UI_MODE_NIGHT_YES) dark ?: light else light
    }

    override fun equals(other: Any?): Boolean =
        other is ColorGroup && other.light == light && other.dark == dark

    /**
     * A missing dark value hashes like 0, so ColorGroup(x, null) and ColorGroup(x, 0) share a hash
     * but are not equal.
     */
    override fun hashCode(): Int = 31 * light + (dark ?: 0)

    override fun toString(): String = "ColorGroup(light=$light, dark=$dark)"

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(light)
        // The flag comes before the dark value so that null survives the round trip; 0 alone could
        // not tell null from the colour 0.
        parcel.writeInt(if (dark != null) 1 else 0)
        parcel.writeInt(dark ?: 0)
    }

    companion object {
        @JvmField
        val defaultBackground = ColorGroup(Color.WHITE, Color.BLACK)

        @JvmField
        val defaultForeground = ColorGroup(Color.BLACK, Color.WHITE)

        @JvmField
        val CREATOR = object : Parcelable.Creator<ColorGroup> {
            override fun createFromParcel(parcel: Parcel): ColorGroup {
                val light = parcel.readInt()
                val hasDark = parcel.readInt() == 1
                val dark = parcel.readInt()
                return ColorGroup(light, if (hasDark) dark else null)
            }

            override fun newArray(size: Int): Array<ColorGroup?> = arrayOfNulls(size)
        }
    }
}
