package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * The app logo of the top bar, from the current asset pack: [appLogoDrawable] for a bar with the
 * logo alone, [appLogoDrawableForTopBarWithButtons] for a bar that also shows buttons (the pack's
 * plain logo when it has no separate one). Null when there is no pack or no logo in it.
 */
class AppLogoProvider(private val topBarConfig: TopBarConfig?) {
    val appLogoDrawable: Drawable?
        get() = assetPackImage(APP_LOGO_FILE)

    val appLogoDrawableForTopBarWithButtons: Drawable?
        get() = assetPackImage(APP_LOGO_WITH_BUTTONS_FILE) ?: appLogoDrawable

    companion object {
        const val APP_LOGO_FILE = "app_logo.png"
        const val APP_LOGO_WITH_BUTTONS_FILE = "app_logo_with_buttons.png"
    }
}

/** The asset pack's image at [relativePath], decoded now; null without a pack or such an image. */
internal fun assetPackImage(relativePath: String): Drawable? {
    val path = AssetPackHolder.getAssetPack()?.getFilePath(relativePath) ?: return null
    return Drawable.createFromPath(path)
}
