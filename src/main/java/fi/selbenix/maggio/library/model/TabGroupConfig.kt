package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * A named group of tabs of the app config's "tab_groups".
 */
class TabGroupConfig {
    enum class Type {
        @SerializedName("editable_feed")
        EDITABLE_FEED,
    }

    @SerializedName("name")
    var name: String = ""

    @SerializedName("type")
    var type: Type? = null

    @SerializedName("tab_ids")
    var tabIds: Array<String>? = null

    /** The feed id that searches made in this group's tabs name their result feed with. */
    @SerializedName("search_feed_id")
    var searchFeedId: String? = null

    fun hasTabId(tabId: String?): Boolean = tabIds?.contains(tabId) == true
}
