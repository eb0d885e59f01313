package fi.selbenix.maggio.library.news

import java.util.UUID

/** The articles the article swiper pages through, with their sections and where their files are. */
interface NewsFullArticlesProvider {
    val articles: List<NewsArticle>
    val sections: List<TocViewEntry>

    fun articleContentProviderForArticle(uuid: UUID): NewsArticleContentProvider?
    fun articleForUuid(uuid: UUID): NewsArticle?
    fun feedAssetDirForArticle(uuid: UUID): FeedAssetDir?
    fun tabIdForArticle(article: NewsArticle): String?
}
