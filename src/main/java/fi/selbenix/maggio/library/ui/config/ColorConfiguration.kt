package fi.selbenix.maggio.library.ui.config

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration

/**
 * The library screen's colours from the app config's colour set, resolved for the current theme
 * of [context] (the light variants without a context). Without a colour set the default
 * background and foreground colours are used.
 */
class ColorConfiguration @JvmOverloads constructor(
    private val colors: AppColorConfiguration?,
    private val context: Context? = null,
) {

    fun getLibraryBackgroundColor(): ColorGroup = colors?.libraryBackgroundColor ?: ColorGroup.defaultBackground

    /**
     * A vertical gradient when the config gives at least two gradient colours, otherwise the
     * plain main issues background colour.
     */
    val mainLatestIssuesBackground: Drawable
        get() {
            val gradient = colors?.mainIssuesBackgroundGradientColorsArray
            if (gradient != null && gradient.size >= 2) {
                return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient)
            }
            return ColorDrawable(resolve(colors?.mainIssuesBackgroundColor, ColorGroup.defaultBackground))
        }

    val secondaryLatestIssuesBackground: Drawable
        get() = ColorDrawable(resolve(colors?.secondaryIssuesBackgroundColor, ColorGroup.defaultBackground))

    val secondaryLatestIssuesTitleColor: Int
        get() = resolve(colors?.secondaryIssuesTitleColor, ColorGroup.defaultForeground)

    val latestIssuesNewsTitleColor: Int
        get() = resolve(colors?.newsTitleColor, ColorGroup.defaultForeground)

    val mainLatestIssuesIssueTitleColor: Int
        get() = resolve(colors?.thumbnailTitleColor, ColorGroup.defaultForeground)

    val secondaryLatestIssuesIssueTitleColor: Int
        get() = resolve(colors?.thumbnailTitleColor, ColorGroup.defaultForeground)

    private fun resolve(colorGroup: ColorGroup?, fallback: ColorGroup): Int {
        val group = colorGroup ?: fallback
        return context?.let { group.colorForCurrentTheme(it) } ?: group.light
    }
}
