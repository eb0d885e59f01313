package fi.selbenix.maggio.library.news

/** Fetches the files of an article's content for the article pages. */
interface NewsArticleContentProvider {
    /** The feed's style sheet added to articles shown from their full HTML. */
    var cssForFullHtmlContent: String?

    fun downloadAssetsForArticle(article: NewsArticle, type: NewsArticleAssetType, callback: (success: Boolean) -> Unit)
}
