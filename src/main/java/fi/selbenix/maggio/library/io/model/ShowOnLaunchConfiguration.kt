package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * A page of the asset pack shown on launch ("show_on_launch"), optionally only when its trigger
 * JavaScript says so.
 */
class ShowOnLaunchConfiguration {
    @SerializedName("identifier")
    var identifier: String = ""

    /** The page's file in the asset pack. */
    @SerializedName("asset")
    var asset: String = ""

    @SerializedName("trigger_js")
    var triggerJs: String? = null

    @SerializedName("persist_shown_flag")
    var shouldPersistShownFlagInPreferences: Boolean = false

    @SerializedName("accept_legacy_flag")
    var acceptLegacyFlag: Boolean = false

    @SerializedName("always_display")
    var alwaysDisplay: Boolean = false
}
