/*
 * Gson-mapped model of the settings view: each of the extra groups has an optional title and its
 * link buttons, each with a label and a url.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * Extra groups of link buttons on the settings view.
 */
class SettingsViewConfiguration {
    @SerializedName("extra_groups")
    var extraGroups: Array<SettingsViewGroup> = emptyArray()
}

class SettingsViewGroup {
    @SerializedName("title")
    var title: String? = null

    @SerializedName("extra_buttons")
    var extraButtons: Array<SettingsViewButton> = emptyArray()
}

class SettingsViewButton {
    @SerializedName("label")
    var label: String = ""

    /**
     * Stays empty when the JSON leaves the key out.
     */
    @SerializedName("url")
    var url: String = ""
}
