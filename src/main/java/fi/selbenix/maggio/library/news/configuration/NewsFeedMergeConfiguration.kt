package fi.selbenix.maggio.library.news.configuration

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A tab's feed made by merging the feeds of other tabs ("merge" in a tab's "news_feed"):
 * [feedIdentifiers] name the tabs whose feeds are merged, in order. When [mergeScript] names a
 * JavaScript file of the asset pack, its function `merge(feeds)` gets the parsed feeds as an array
 * and returns the merged feed; otherwise the feeds' items follow each other.
 */
data class NewsFeedMergeConfiguration(
    @SerializedName("feed_identifiers") val feedIdentifiers: List<String> = emptyList(),
    @SerializedName("merge_script") val mergeScript: String? = null,
) : Serializable
