package fi.selbenix.maggio.library.news.analytics

/** Hears of the article pages the user views, for analytics. */
interface PageViewEventListener {
    /** Where the user came to an article from. */
    enum class PageViewEventNavigationSource(val analyticsValue: String) {
        SECTION_FRONT("section_front"),
        ARTICLE("article"),
        PUSH_NOTIFICATION("push_notification"),
        UNIVERSAL_LINK("universal_link"),
    }
}
