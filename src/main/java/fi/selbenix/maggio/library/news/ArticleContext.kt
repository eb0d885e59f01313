package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.NavigationSource
import java.io.Serializable

/**
 * The article a flow (sign-in, registration, purchase) was started from, and how the user got to
 * it, so the article can be opened again when the flow ends. Kept across activities, so it is
 * Serializable.
 */
data class ArticleContext(
    val id: NewsArticleIdentification,
    val source: NavigationSource,
) : Serializable {
    val publisherId: String
        get() = id.publisherId

    val contentHash: String?
        get() = id.contentHash
}
