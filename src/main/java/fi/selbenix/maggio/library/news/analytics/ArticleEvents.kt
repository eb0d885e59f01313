/*
 * Top-level functions that each write one article analytics event through `LibraryAnalytics`. The
 * closed and paymeter-consumed events share the same article, navigation and paymeter attributes
 * through the builders `articleEvent` and `withPaymeter`, the same ones the page view writer uses.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle

/** The article pages were closed on [article]. */
fun onArticlesViewClosed(
    article: NewsArticle,
    navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    gesture: Gesture,
    section: String,
    availableArticles: Int,
    consumedArticles: Int,
    maxArticles: Int,
    wasPaymeterConsumed: Boolean,
) {
    // Carries the same attributes as a page view event, under its own name.
    LibraryAnalytics.write(
        articleEvent("Article: pages closed", article, navigationSource, gesture, section)
            .withPaymeter(availableArticles, consumedArticles, maxArticles, wasPaymeterConsumed)
    )
}

/** A free article of the paywall meter was used for [clickedArticle]. */
fun onArticlePaymeterConsumed(
    clickedArticle: NewsArticle,
    navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    gesture: Gesture,
    section: String,
    availableArticles: Int,
    consumedArticles: Int,
    maxArticles: Int,
    wasPaymeterConsumed: Boolean,
) {
    // The meter counts are passed in as the caller has them; this function neither computes nor
    // checks them.
    LibraryAnalytics.write(
        articleEvent("Article: paymeter consumed", clickedArticle, navigationSource, gesture, section)
            .withPaymeter(availableArticles, consumedArticles, maxArticles, wasPaymeterConsumed)
    )
}

/** The paywall meter strip's Get Access button was tapped on [article]. */
fun onPaymeterGetAccessTapped(article: NewsArticle) {
    // Carries only the article's attributes, with no navigation or meter values.
    LibraryAnalytics.write(Event.create("Article: paymeter get access tapped").withArticle(article))
}
