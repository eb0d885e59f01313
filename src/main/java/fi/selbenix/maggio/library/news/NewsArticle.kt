/*
 * Holds one article as parsed from feed JSON through its @SerializedName fields, and turns those
 * raw values into the typed values the list and article pages use: enums with defaults, parsed
 * colors, a UUID and an analytics id. Identity is the triple of publisher id, content hash and id,
 * so a new content hash for the same publisher id makes a different article. The transient fields
 * carry state that is set after parsing; Gson skips them by default and Java serialization leaves
 * them out.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Color
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import java.io.Serializable
import java.util.Date
import java.util.UUID

/**
 * An article of a news feed, as the feed JSON gives it (read by [NewsFeedParser]).
 */
class NewsArticle : NewsItem, Serializable {

    /**
     * A missing or unknown JSON value leaves imagePositionValue null, which imagePosition reads as
     * START.
     */
    enum class ImagePosition {
        @SerializedName("start") START,
        @SerializedName("end") END,
        @SerializedName("left") LEFT,
        @SerializedName("right") RIGHT,
    }

    /**
     * This stays null when the feed leaves it out; the code here gives it no default.
     */
    enum class MeteredPaywallAccess {
        @SerializedName("free") FREE,
        @SerializedName("metered") METERED,
        @SerializedName("no_access") NO_ACCESS,
    }

    @SerializedName("id") var id: String? = null
    /**
     * Defaults to an empty string rather than null. It is part of equals and hashCode and is the
     * UUID fallback, so an article without it still has an identity key.
     */
    @SerializedName("publisher_id") var publisherId: String = ""
    @SerializedName("content_hash") var contentHash: String? = null
    @SerializedName("analytics_id") var analyticsId: String? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("kicker") var kicker: String? = null
    @SerializedName("kicker_color") var kickerColorString: String? = null
    @SerializedName("status_label") var statusLabel: String? = null
    @SerializedName("status_label_color") var statusLabelColorString: String? = null
    @SerializedName("image_url") var headlineImageUrl: String? = null
    /**
     * Both sizes are 0 when the feed gives no size.
     */
    @SerializedName("image_width") var imageWidth: Int = 0
    @SerializedName("image_height") var imageHeight: Int = 0
    @SerializedName("summary") var headlineSummary: String? = null
    @SerializedName("byline") var byline: String? = null
    @SerializedName("date") var date: Date? = null
    @SerializedName("updated_date") var updatedDate: Date? = null
    @SerializedName("section_title") var sectionTitle: String? = null
    @SerializedName("list_group_title") var listGroupTitle: String? = null
    @SerializedName("list_layout_style") private var listLayoutStyle: NewsListCellLayoutStyle? = null
    @SerializedName("image_position") private var imagePositionValue: ImagePosition? = null
    @SerializedName("background_color") var backgroundColorString: String? = null
    @SerializedName("metered_paywall_access") var meteredPaywallAccess: MeteredPaywallAccess? = null
    @SerializedName("external_url") var externalUrl: String? = null
    @SerializedName("swipe_disabled") var swipeDisabled: Boolean = false
    @SerializedName("share_link_url") var shareLinkUrl: String? = null
    @SerializedName("audio_url") var audioUrl: String? = null
    @SerializedName("analytics_data") var analyticsData: Map<String, Any>? = null
    @SerializedName("impression_beacons") var impressionBeacons: List<String>? = null
    @SerializedName("assets") var assets: List<NewsArticleAsset>? = null
    @SerializedName("photo_galleries") var photoGalleries: List<List<NewsPhoto>>? = null

    /** The access settings of the feed the article was loaded from; set by NewsFullArticlesFeedProvider. */
    @Transient internal var newsFeedAccessConfig: NewsFeedAccessConfig? = null
    /**
     * Set once a download of the article's assets, or of the images its HTML needs, has been
     * tried. Being transient, both are false again after deserialization.
     */
    @Transient var assetsTriedToDownload: Boolean = false
    @Transient var requiredImagesForHtmlTriedToDownload: Boolean = false

    override val itemType: NewsItemType
        get() = NewsItemType.ARTICLE

    /**
     * NONE when the feed gives no layout style.
     */
    val listLayoutStyleType: NewsListCellLayoutStyle
        get() = listLayoutStyle ?: NewsListCellLayoutStyle.NONE

    val imagePosition: ImagePosition
        get() = imagePositionValue ?: ImagePosition.START

    /**
     * The feed's "id" when it is a UUID; otherwise a UUID named by the publisher id, so one
     * article keeps one UUID across feed updates.
     */
    fun uuid(): UUID =
        id?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            ?: UUID.nameUUIDFromBytes((id ?: publisherId).toByteArray(Charsets.UTF_8))

    /**
     * Falls back to publisherId, which may be the empty string.
     */
    fun publisherAnalyticsId(): String = analyticsId ?: publisherId

    fun kickerColor(): Int? = parseColor(kickerColorString)

    fun statusLabelColor(): Int? = parseColor(statusLabelColorString)

    fun backgroundColor(): Int? = parseColor(backgroundColorString)

    /** Articles with an external URL are web pages, not HTML the feed's article server gives. */
    fun shouldBeLoadedFromExternalUrl(): Boolean = !externalUrl.isNullOrBlank()

    /**
     * Blank or unparsable strings give null instead of throwing, because runCatching catches the
     * IllegalArgumentException from Color.parseColor. For example "#FF0000" gives opaque red
     * 0xFFFF0000, a named color such as "red" is also accepted, and "#GG0000" gives null.
     */
    private fun parseColor(value: String?): Int? =
        value?.takeIf { it.isNotBlank() }?.let { runCatching { Color.parseColor(it) }.getOrNull() }

    /**
     * Two parsed copies of the same article version compare equal even as different objects; all
     * other fields, such as title, are ignored.
     */
    override fun equals(other: Any?): Boolean =
        other is NewsArticle && other.publisherId == publisherId && other.contentHash == contentHash && other.id == id

    /**
     * Combines the same three fields as equals with the 31 multiplier. A null contentHash or id
     * counts as 0, so the hash agrees with equals.
     */
    override fun hashCode(): Int = (publisherId.hashCode() * 31 + (contentHash?.hashCode() ?: 0)) * 31 + (id?.hashCode() ?: 0)
}

/** The image position under its top-level name (used by NewsListAdapter). */
typealias NewsArticleImagePosition = NewsArticle.ImagePosition
