package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

/**
 * One tab of the app config's "tabs_configuration": what the tab shows is told by which of its
 * settings are present (a news feed, product tags, main product tags or springboard tabs).
 */
class TabConfiguration {
    @SerializedName("identifier")
    var identifier: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("news_feed")
    var newsFeedConfig: NewsFeedClientConfiguration? = null

    /** Whether this tab shows a news feed. */
    val isNewsTab: Boolean
        get() = newsFeedConfig != null

    @JvmField
    @SerializedName("product_tag")
    var productTag: String? = null

    @SerializedName("product_tags")
    var productTags: Array<String>? = null

    @JvmField
    @SerializedName("main_product_tags")
    var mainProductTags: Array<String>? = null

    /** The identifiers of the tabs a springboard tab shows. */
    @SerializedName("springboard_tabs")
    var springboardTabs: Array<String>? = null

    /** Present (the springboard's tabs) when this tab is a springboard. */
    val springboardConfig: Array<String>?
        get() = springboardTabs
}
