package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/**
 * The top bar's look from the app config: colours of the bar and its buttons, the logo and title
 * sizes (dp and sp) and the search URL template. Every value is optional; TopBarConfigurator
 * falls back to the layout's own values.
 */
class TopBarConfig(
    @SerializedName("background_color") val backgroundColor: ColorGroup? = null,
    @SerializedName("back_button_color") val backButtonColor: ColorGroup? = null,
    @SerializedName("settings") val settingsConfig: ButtonConfig? = null,
    @SerializedName("search") val searchConfig: SearchConfig? = null,
    @SerializedName("downloads") val downloadsConfig: ButtonConfig? = null,
    @SerializedName("notifications") val notificationsConfig: ButtonConfig? = null,
    @SerializedName("share_article") val shareArticleConfig: ButtonConfig? = null,
    @SerializedName("bookmark") val bookmarkConfig: ToggleButtonConfig? = null,
    @SerializedName("logo_width") val logoWidth: Float? = null,
    @SerializedName("logo_bar_height") val logoBarHeight: Int? = null,
    @SerializedName("logo_bar_button_alignment") val logoBarButtonAlignment: TopBarButtonAlignment? = null,
    @SerializedName("title") val titleConfig: TitleConfig? = null,
    @SerializedName("button_width") val buttonWidth: Float? = null,
    @SerializedName("button_spacing") val buttonSpacing: Float? = null,
) {
    class ButtonConfig(
        @SerializedName("color") val colorGroup: ColorGroup? = null,
    )

    class ToggleButtonConfig(
        @SerializedName("selected") val selected: ButtonConfig? = null,
        @SerializedName("unselected") val unselected: ButtonConfig? = null,
    )

    class SearchConfig(
        @SerializedName("search_base_url_template") val searchBaseUrlTemplate: String? = null,
        @SerializedName("color") val searchColorGroup: ColorGroup? = null,
    )

    class TitleConfig(
        @SerializedName("font") val font: String,
        @SerializedName("size") val size: Float,
        @SerializedName("color") val colorGroup: ColorGroup,
    )
}
