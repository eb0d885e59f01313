package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.model.NewsPhoto

/**
 * A single article as the remote articles URL gives it ({base}/{publisherId}?content_hash=...):
 * its full HTML document, the assets and gallery photos the HTML refers to, and its access rules.
 */
class NewsArticleFeedArticle {
    @SerializedName("publisher_id") var publisherId: String = ""
    @SerializedName("content_html_document") var contentHTMLDocument: String? = null
    @SerializedName("assets") var assets: List<NewsArticleAsset>? = null
    @SerializedName("photo_galleries") var photoGalleries: List<List<NewsPhoto>>? = null
    @SerializedName("access_entitlements") var accessEntitlements: List<String>? = null
    @SerializedName("metered") var metered: Boolean? = null
    @SerializedName("prefers_overlay_paywall") var prefersOverlayPaywall: Boolean = false

    /** The top-level fields of the article JSON as read by [parseArticleFields]. */
    @Transient var rawValues: Map<String, Any?>? = null
}
