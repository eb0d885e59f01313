package fi.selbenix.maggio.library.ui.config

import android.content.Context
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration

/**
 * The UI settings of the app config that the screens read (UserProfile.uiConfiguration).
 * An instance filled by a JSON parser without colours gives the default colours.
 */
class AppUiConfiguration(colorsConfiguration: ColorConfiguration?) {

    private val colors: ColorConfiguration? = colorsConfiguration

    val colorsConfiguration: ColorConfiguration
        get() = colors ?: ColorConfiguration(null)

    companion object {
        /**
         * The UI configuration of an app config's colour set (null: the default colours).
         */
        @JvmStatic
        @JvmOverloads
        fun create(colors: AppColorConfiguration?, context: Context? = null): AppUiConfiguration =
            AppUiConfiguration(ColorConfiguration(colors, context))
    }
}
