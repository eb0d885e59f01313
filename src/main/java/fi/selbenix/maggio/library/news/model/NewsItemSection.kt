package fi.selbenix.maggio.library.news.model

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

/**
 * A group of articles, organized under a given heading
 *
 * @property title the title for this section
 * @property items the [NewsItem] under this section
 */
class NewsItemSection(
    val title: String,
    val items: List<NewsItem>,
) {
    /**
     * Built once on first access; items that are not NewsArticle are dropped, so this can be
     * shorter than items.
     */
    val articles: Array<NewsArticle> by lazy {
        items.mapNotNull { it as? NewsArticle }.toTypedArray()
    }
}
