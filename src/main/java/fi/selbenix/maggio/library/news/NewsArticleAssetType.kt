package fi.selbenix.maggio.library.news

/**
 * Which of an article's files to fetch: its non-image assets (style sheets, scripts), the photos
 * its HTML shows, or the photos only its galleries show. The asset provider names the same three
 * kinds by what they hold (NON_IMAGE_ASSETS, IMAGES_USED_IN_HTML, IMAGES_NOT_USED_IN_HTML).
 */
enum class NewsArticleAssetType {
    ASSETS,
    PHOTOS_REQUIRED_BY_HTML,
    GALLERY_PHOTOS;

    companion object {
        @JvmField val NON_IMAGE_ASSETS = ASSETS
        @JvmField val IMAGES_USED_IN_HTML = PHOTOS_REQUIRED_BY_HTML
        @JvmField val IMAGES_NOT_USED_IN_HTML = GALLERY_PHOTOS
    }
}

/** A feed's URL, as the offline cacher keys feeds. */
typealias NewsFeedUrl = String
