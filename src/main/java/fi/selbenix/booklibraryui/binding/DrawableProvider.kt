/*
 * Supplies the app's themed drawables to data binding, building each one in code from
 * ColorProvider colors and dimension resources with the builder functions. configure must run
 * before use: until it does, every dimension reads as 0 and the getters that load bitmaps throw on
 * resources!!. Each getter or property read builds a fresh drawable, so drawables never share
 * mutable state across views. Several getters also assert ColorProvider colors with !!, and those
 * throw when the color is null.
 */
package fi.selbenix.booklibraryui.binding

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

import androidx.databinding.BaseObservable

import fi.selbenix.booklibraryui.R

object DrawableProvider : BaseObservable() {
    /**
     * This reference is read only while a drawable is being built. Replacing it through configure
     * affects later builds only, not drawables already handed out.
     */
    private var resources: Resources? = null

    /**
     * An unconfigured provider yields 0 here, which silently turns strokes and radii into zero
     * instead of failing.
     */
    private fun dimen(resourceId: Int): Float = resources?.getDimension(resourceId) ?: 0f

    /**
     * getDimension returns float pixels and toInt truncates them, so a 1.75 px dimension gives a 1
     * px stroke.
     */
    private fun dimenInt(resourceId: Int): Int = resources?.getDimension(resourceId)?.toInt() ?: 0

    fun configure(resources: Resources) {
        this.resources = resources
    }

    /**
     * A rectangle with sharp corners, filled with the primary color and outlined with the border
     * color.
     */
    fun getBorderBackground() =
        ColorProvider.run {
            rectangle(
                fillColor = primaryColor,
                strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                strokeColor = backgroundBorderColor,
            )
        }

    /**
     * Order decides the look: pressed is checked first, then not enabled (the negative
     * state_enabled matches only when enabled is absent), and otherwise the default. Only the
     * pressed variant has a fill; the other two are outline only.
     */
    fun getButtonSelector() =
        ColorProvider.run {
            selector(
                DrawableItem(
                    drawable =
                        rectangle(
                            fillColor = defaultActionBarBackgroundColor,
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            strokeColor = bookDetailsTextColor,
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius),
                        ),
                    state = android.R.attr.state_pressed,
                ),
                DrawableItem(
                    drawable =
                        rectangle(
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            strokeColor = buttonDisabledColor,
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius),
                        ),
                    state = -android.R.attr.state_enabled,
                ),
                DrawableItem(
                    drawable =
                        rectangle(
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            strokeColor = bookDetailsTextColor,
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius),
                        ),
                ),
            )
        }

    /**
     * No stroke in either state; pressing swaps the fill from the background color to the text
     * color, with the smaller radius.
     */
    fun getButtonSelectorEmptyLibrary() =
        ColorProvider.run {
            selector(
                DrawableItem(
                    drawable =
                        rectangle(
                            fillColor = emptyLibraryButtonTextColor,
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius_small),
                        ),
                    state = android.R.attr.state_pressed,
                ),
                DrawableItem(
                    drawable =
                        rectangle(
                            fillColor = emptyLibraryButtonBackgroundColor,
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius_small),
                        ),
                ),
            )
        }

    /**
     * When pressed, the fill equals the stroke color, so the button reads as solid. The default
     * fill is set to transparent explicitly rather than left unset.
     */
    fun getButtonSelectorSmall() =
        ColorProvider.run {
            selector(
                DrawableItem(
                    drawable =
                        rectangle(
                            fillColor = bookDetailsTextColor,
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            strokeColor = bookDetailsTextColor,
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius_small),
                        ),
                    state = android.R.attr.state_pressed,
                ),
                DrawableItem(
                    drawable =
                        rectangle(
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            strokeColor = buttonDisabledColor,
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius_small),
                        ),
                    state = -android.R.attr.state_enabled,
                ),
                DrawableItem(
                    drawable =
                        rectangle(
                            fillColor = Color.TRANSPARENT,
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            strokeColor = bookDetailsTextColor,
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius_small),
                        ),
                ),
            )
        }

    /**
     * Outline only, with no fill; the !! throws when the border color is null.
     */
    fun getCircleShape() =
        ColorProvider.run {
            oval(
                strokeWidth =
                    dimenInt(R.dimen.booklibraryui_detail_secondary_download_progress_stroke),
                strokeColor = detailDownloadProgressBorderColor!!,
            )
        }

    /**
     * Equal angles of 270 give the same rotation at every level, which moves the ring's zero-angle
     * point from the right side to the top.
     */
    fun getCircularProgress() =
        rotate(
            270f,
            270f,
            ColorProvider.run {
                // The thickness takes effect only from API 29, as the ring builder applies it only
                // there.
                ring(
                    thickness = dimenInt(R.dimen.booklibraryui_detail_secondary_download_progress_thickness),
                    gradientColor = detailDownloadProgressCircleColor,
                )
            },
        )

    /**
     * Both ends are transparent, so this gradient paints nothing visible.
     */
    val compositionListFeatureItemGradient
        get() =
        gradient(
            GradientDrawable.Orientation.TOP_BOTTOM,
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            GradientDrawable.LINEAR_GRADIENT,
        )

    /**
     * The start color is a fixed literal rather than a ColorProvider value; the gradient runs from
     * it at the top to the details top background color at the bottom.
     */
    val detailCoverBackgroundGradient
        get() =
        ColorProvider.run {
            gradient(
                GradientDrawable.Orientation.TOP_BOTTOM,
                0x19191966,
                bookDetailsBackgroundTopColor,
                GradientDrawable.LINEAR_GRADIENT,
            )
        }

    fun getDetailItemDivider() =
        ColorProvider.run {
            // All three values are the dimension. With a dimension of 2 px, the stroke,
            // dash and gap are each 2 px, and when unconfigured each is 0 px. The stroke is
            // truncated but the dash and gap are not, so 2.6 gives a 2 px stroke with 2.6 px
            // dashes.
            line(
                detailItemDividerColor,
                dimenInt(R.dimen.booklibraryui_detail_divider_dash_width_gap),
                dashWidth = dimen(R.dimen.booklibraryui_detail_divider_dash_width_gap),
                dashGap = dimen(R.dimen.booklibraryui_detail_divider_dash_width_gap),
            )
        }

    /**
     * The selected state gets the selected fill and stroke, and any other state the unselected
     * pair. All four colors are !!-asserted, so reading this property throws if any of them is
     * null.
     */
    val detailSecondaryButtonBackground
        get() =
        ColorProvider.run {
            selector(
                DrawableItem(
                    drawable =
                        oval(
                            fillColor = secondaryButtonFillSelectedColor!!,
                            strokeColor = secondaryButtonStrokeSelectedColor!!,
                            strokeWidth = dimenInt(R.dimen.booklibraryui_detail_secondary_button_stroke),
                        ),
                    state = android.R.attr.state_selected,
                ),
                DrawableItem(
                    drawable =
                        oval(
                            fillColor = secondaryButtonFillUnselectedColor!!,
                            strokeColor = secondaryButtonStrokeUnselectedColor!!,
                            strokeWidth = dimenInt(R.dimen.booklibraryui_detail_secondary_button_stroke),
                        ),
                ),
            )
        }

    /**
     * The selected icon wins over the activated one because it is listed first, and the
     * download-all icon is used when neither state is set. Each bitmap is mutated separately, so
     * each tint stays on its own icon.
     */
    fun getDetailSecondaryDownload() =
        ColorProvider.run {
            selector(
                DrawableItem(
                    drawable =
                        bitmap(
                            resources!!,
                            R.drawable.booklibraryui_detail_secondary_downloaded,
                            secondaryButtonTintSelectedColor,
                        ),
                    state = android.R.attr.state_selected,
                ),
                DrawableItem(
                    drawable =
                        bitmap(
                            resources!!,
                            R.drawable.booklibraryui_detail_secondary_cancel_download,
                            secondaryButtonTintUnselectedColor,
                        ),
                    state = android.R.attr.state_activated,
                ),
                DrawableItem(
                    drawable =
                        bitmap(
                            resources!!,
                            R.drawable.booklibraryui_detail_secondary_download_all,
                            secondaryButtonTintUnselectedColor,
                        ),
                ),
            )
        }

    /**
     * The two ColorProvider colors are read at call time, so a later change to them shows up only
     * in drawables built afterwards.
     */
    fun getDetailSecondaryGradient() =
        gradient(
            GradientDrawable.Orientation.TOP_BOTTOM,
            ColorProvider.detailSecondaryGradientStart,
            ColorProvider.detailSecondaryGradientEnd,
            GradientDrawable.LINEAR_GRADIENT,
        )

    /**
     * Two icons: the selected one is tinted with the selected color, and any other state shows the
     * add icon tinted with the unselected color.
     */
    fun getDetailSecondaryReadingList() =
        ColorProvider.run {
            selector(
                DrawableItem(
                    drawable =
                        bitmap(
                            resources!!,
                            R.drawable.booklibraryui_detail_secondary_delete_all,
                            secondaryButtonTintSelectedColor,
                        ),
                    state = android.R.attr.state_selected,
                ),
                DrawableItem(
                    drawable =
                        bitmap(
                            resources!!,
                            R.drawable.booklibraryui_detail_secondary_add_to_reading_list,
                            secondaryButtonTintUnselectedColor,
                        ),
                ),
            )
        }

    /**
     * The same pressed, disabled and default order as the button selector, but every state has its
     * own fill and stroke color.
     */
    fun getEditModeDeleteSelector() =
        ColorProvider.run {
            selector(
                DrawableItem(
                    drawable =
                        rectangle(
                            fillColor = libraryEditModeDeleteButtonBackgroundPressedColor,
                            strokeColor = libraryEditModeDeleteButtonBackgroundStrokePressedColor,
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius),
                        ),
                    state = android.R.attr.state_pressed,
                ),
                DrawableItem(
                    drawable =
                        rectangle(
                            fillColor = libraryEditModeDeleteButtonBackgroundDisabledColor,
                            strokeColor = libraryEditModeDeleteButtonBackgroundStrokeDisabledColor,
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius),
                        ),
                    state = -android.R.attr.state_enabled,
                ),
                DrawableItem(
                    drawable =
                        rectangle(
                            fillColor = libraryEditModeDeleteButtonBackgroundDefaultColor,
                            strokeColor = libraryEditModeDeleteButtonBackgroundStrokeDefaultColor,
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius),
                        ),
                ),
            )
        }

    /**
     * Built the same way as the delete selector, using the select-all colors for each state.
     */
    fun getEditModeSelectAllSelector() =
        ColorProvider.run {
            selector(
                DrawableItem(
                    drawable =
                        rectangle(
                            fillColor = libraryEditModeSelectAllButtonBackgroundPressedColor,
                            strokeColor = libraryEditModeSelectAllButtonBackgroundStrokePressedColor,
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius),
                        ),
                    state = android.R.attr.state_pressed,
                ),
                DrawableItem(
                    drawable =
                        rectangle(
                            fillColor = libraryEditModeSelectAllButtonBackgroundDisabledColor,
                            strokeColor = libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor,
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius),
                        ),
                    state = -android.R.attr.state_enabled,
                ),
                DrawableItem(
                    drawable =
                        rectangle(
                            fillColor = libraryEditModeSelectAllButtonBackgroundDefaultColor,
                            strokeColor = libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor,
                            strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            cornerRadius = dimen(R.dimen.booklibraryui_button_radius),
                        ),
                ),
            )
        }

    /**
     * The same fixed start literal as the detail cover gradient, ending in the player background
     * color.
     */
    fun getPlayerCoverBackgroundGradient() =
        ColorProvider.run {
            gradient(
                GradientDrawable.Orientation.TOP_BOTTOM,
                0x19191966,
                playerPlayerBackgroundColor,
                GradientDrawable.LINEAR_GRADIENT,
            )
        }

    /**
     * ProgressBar and SeekBar find layers by these ids and set the level of the progress layer
     * from the progress. At 30 of 100 that level is 3000, so the clip shows the left 30% of the
     * progress line over the full-width background line. Both tint colors are !!-asserted.
     */
    fun getPlayerSeekBar() =
        ColorProvider.run {
            layerList(
                DrawableItem(
                    drawable =
                        line(
                            playerSeekBarProgressBackgroundTintColor!!,
                            dimenInt(R.dimen.audiobooksSeekBarThickness),
                        ),
                    id = android.R.id.background,
                ),
                DrawableItem(
                    drawable =
                        clip(
                            line(
                                playerSeekBarProgressTintColor!!,
                                dimenInt(R.dimen.audiobooksSeekBarThickness),
                            ),
                        ),
                    id = android.R.id.progress,
                ),
            )
        }

    /**
     * The same fill and stroke as the border background, with the small corner radius added.
     */
    fun getSearchFieldBackground() =
        ColorProvider.run {
            rectangle(
                fillColor = primaryColor,
                strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                strokeColor = backgroundBorderColor,
                cornerRadius = dimen(R.dimen.booklibraryui_button_radius_small),
            )
        }
}
