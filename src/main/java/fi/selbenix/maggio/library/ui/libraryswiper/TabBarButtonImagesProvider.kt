package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.res.Resources
import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * Images of the top bar's buttons from the current asset pack, by button id ("Search",
 * "Settings"...): `top_bar_<id>.png`, and for toggle buttons `top_bar_<id>_selected.png` /
 * `top_bar_<id>_unselected.png`. Null means the button keeps the image its layout gives it.
 */
class TabBarButtonImagesProvider(private val topBarConfig: TopBarConfig?) {
    fun drawableForButtonId(buttonId: String): Drawable? = assetPackImage(fileName(buttonId, null))

    fun drawableForToggleButtonId(buttonId: String, selected: Boolean, resources: Resources): Drawable? =
        assetPackImage(fileName(buttonId, if (selected) "selected" else "unselected"))
            ?: drawableForButtonId(buttonId)

    private fun fileName(buttonId: String, state: String?): String =
        "top_bar_" + buttonId.lowercase() + (state?.let { "_$it" } ?: "") + ".png"
}
