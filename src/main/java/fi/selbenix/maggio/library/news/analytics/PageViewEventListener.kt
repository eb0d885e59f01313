package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticle

/** Hears of the article pages the user views, for analytics. */
interface PageViewEventListener {
    /** Where the user came to an article from. */
    enum class PageViewEventNavigationSource(val analyticsValue: String) {
        SECTION_FRONT("section_front"),
        ARTICLE("article"),
        PUSH_NOTIFICATION("push_notification"),
        UNIVERSAL_LINK("universal_link"),
    }

    /**
     * [article] is shown in full, reached from [navigationSource] by [gesture] in [section]; the
     * paywall meter stands at [consumedArticles] of [maxArticles] ([availableArticles] left).
     */
    fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: PageViewEventNavigationSource,
        gesture: Gesture,
        section: String,
        availableArticles: Int,
        consumedArticles: Int,
        maxArticles: Int,
        wasPaymeterConsumed: Boolean,
    )

    /** [article] is shown under a paywall or meter overlay. */
    fun onNavigatedToPageWithOverlay(article: NewsArticle)

    /** The article pages are no longer on screen. */
    fun onClose()
}
