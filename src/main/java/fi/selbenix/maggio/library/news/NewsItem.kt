package fi.selbenix.maggio.library.news

/**
 * One entry of a news feed's item list: an article or a banner ad slot.
 */
interface NewsItem {
    val itemType: NewsItemType

    enum class NewsItemType {
        ARTICLE,
        NEWS_BANNER_AD,
    }
}

/** The item type under its top-level name (used by the list layouters). */
typealias NewsItemType = NewsItem.NewsItemType
