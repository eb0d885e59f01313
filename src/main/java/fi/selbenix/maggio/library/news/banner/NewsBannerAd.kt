/*
 * A feed item that marks where a banner ad goes, read from JSON by Gson and serializable along
 * with the feed's other items.
 */
package fi.selbenix.maggio.library.news.banner

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsItemType
import java.io.Serializable

/** A banner ad slot placed between a feed's articles. */
class NewsBannerAd(
    @SerializedName("id") val id: String? = null,
    @SerializedName("ad_slot_id") val adSlotIdentifier: String? = null,
) : NewsItem, Serializable {
    /**
     * Fixed for every instance, so the list can pick the banner cell by type alone.
     */
    override val itemType: NewsItemType
        get() = NewsItemType.NEWS_BANNER_AD
}
