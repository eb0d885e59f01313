package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.ui.NavigationSource

/** Opens the app's universal links (the library screen does, while it is shown). */
interface IUniversalLinkOpener {
    /** Whether the app config's universal link parser takes [url]. */
    fun isUniversalLink(url: String): Boolean

    /**
     * Opens what [url] points at. [fallbackIdentification] is the article the link was met in, for
     * the sign-in and register pages; [callback] is told whether something was opened.
     */
    fun tryToOpenUniversalLink(
        url: String,
        source: NavigationSource,
        fallbackIdentification: NewsArticleIdentification?,
        callback: (Boolean) -> Unit,
    ): SelectionItemAction
}
