package fi.selbenix.maggio.library.news

import java.io.Serializable

/**
 * Names one version of an article: the publisher's id and the hash of its content.
 */
data class NewsArticleIdentification(
    val publisherId: String,
    val contentHash: String?,
) : Serializable {
    constructor(article: NewsArticle) : this(article.publisherId, article.contentHash)
}
