/*
 * Keeps the article now shown and the clock reading from when it was shown. Every new page view
 * first calls `onClose`, so each "page view" gets at most one "page view ended", written when the
 * next page comes or the pages close. Overlay views also end the previous page but start no
 * timing. The builder functions at the end are shared with the other article events.
 */
package fi.selbenix.maggio.library.news.analytics

import android.os.SystemClock
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle

/**
 * Writes the article page views to the app's analytics: a page view event per article shown, with
 * the time it was on screen written when the next one is shown or the pages close.
 */
class PageViewAnalyticsEventWriter(
    private val write: (Event) -> Unit = LibraryAnalytics::write,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) : PageViewEventListener {
    private var shownArticle: NewsArticle? = null
    /**
     * In the clock's milliseconds; the default `elapsedRealtime` keeps counting through sleep and
     * doesn't follow wall-clock changes.
     */
    private var shownSince = 0L

    override fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        gesture: Gesture,
        section: String,
        availableArticles: Int,
        consumedArticles: Int,
        maxArticles: Int,
        wasPaymeterConsumed: Boolean,
    ) {
        // Ends the previous page's timing before the new view is written.
        onClose()
        write(
            articleEvent("Article: page view", article, navigationSource, gesture, section)
                .withPaymeter(availableArticles, consumedArticles, maxArticles, wasPaymeterConsumed)
        )
        shownArticle = article
        shownSince = clock()
    }

    override fun onNavigatedToPageWithOverlay(article: NewsArticle) {
        // `shownArticle` stays null after this, so an overlay view never gets an "ended" event.
        onClose()
        write(Event.create("Article: page view with overlay").withArticle(article))
    }

    override fun onClose() {
        // A second call with no page view in between writes nothing.
        val article = shownArticle ?: return
        shownArticle = null
        // Duration is in seconds: shown at 12000 and closed at 15500 gives 3.5.
        write(
            Event.create("Article: page view ended").withArticle(article)
                .withAttribute("Duration", (clock() - shownSince) / 1000.0)
        )
    }
}

internal fun articleEvent(
    name: String,
    article: NewsArticle,
    navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    gesture: Gesture,
    section: String,
): Event = Event.create(name)
    .withArticle(article)
    .withAttribute("Navigation source", navigationSource.analyticsValue)
    .withAttribute("Gesture", gesture.analyticsValue)
    .withAttribute("Section", section)

/**
 * Mutates and returns the same event, so the calls can be chained.
 */
internal fun Event.withArticle(article: NewsArticle): Event = apply {
    setAttribute("Article id", article.publisherAnalyticsId())
    setAttribute("Article title", article.title)
    // The article's own analytics keys are set last, so one with the same name overwrites "Article
    // id" or "Article title".
    article.analyticsData?.forEach { (key, value) -> setAttribute(key, value) }
}

internal fun Event.withPaymeter(available: Int, consumed: Int, max: Int, wasConsumed: Boolean): Event = apply {
    setAttribute("Paymeter available articles", available)
    setAttribute("Paymeter consumed articles", consumed)
    setAttribute("Paymeter max articles", max)
    setAttribute("Paymeter consumed by article", wasConsumed)
}
