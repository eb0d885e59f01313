package fi.selbenix.maggio.library.ui.config

import android.content.Context
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration

/**
 * The UI settings of the app config that the screens read (UserProfile.uiConfiguration).
 */
class AppUiConfiguration(val colorsConfiguration: ColorConfiguration) {
    companion object {
        @JvmStatic
        fun create(context: Context, colors: AppColorConfiguration?): AppUiConfiguration =
            AppUiConfiguration(ColorConfiguration(context, colors))
    }
}
