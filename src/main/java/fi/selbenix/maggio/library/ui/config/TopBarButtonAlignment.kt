package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

/**
 * Vertical place of the top bar buttons in a logo bar that is taller than the buttons.
 */
enum class TopBarButtonAlignment {
    @SerializedName("top")
    TOP,

    @SerializedName("bottom")
    BOTTOM,

    @SerializedName("center")
    CENTER,
}
