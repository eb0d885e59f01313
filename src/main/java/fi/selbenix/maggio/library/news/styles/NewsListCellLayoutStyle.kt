package fi.selbenix.maggio.library.news.styles

import com.google.gson.annotations.SerializedName

/** How a feed article asks to be shown in the news list (the feed's "list_layout_style"). */
enum class NewsListCellLayoutStyle {
    @SerializedName("none") NONE,
    @SerializedName("big") BIG,
    @SerializedName("medium") MEDIUM,
    @SerializedName("small") SMALL,
    @SerializedName("small_group_item") SMALL_GROUP_ITEM,
    @SerializedName("featured") FEATURED,
    @SerializedName("full_width_text") FULL_WIDTH_TEXT,
    @SerializedName("text_only") TEXT_ONLY,
}
