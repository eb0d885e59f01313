/*
 * Tests the article browser end to end in paused looper mode, on a screen 2000 dp tall. Each test
 * starts the stub on the app's port, opens the library and taps through openArticle into
 * NewsArticleActivity. It stops the stub in finally, so a failed assertion does not leave the port
 * bound. awaitPage polls the activity's loaded web views until one's URL matches. Page text is
 * checked by fetching that URL with httpGet, because the shadowed WebView only records the URL it
 * was given.
 */
package fi.selbenix.maggio.library.news

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.swiper.SwiperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The article browser opened on an article of the news feed: the article's page, swiping on, and its links. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp")
class NewsArticleBrowserTest {

    @Test
    fun tappingAHeadlineShowsTheArticleTextFromTheLoopbackServer() {
        val stub = startStubOnAppPort()
        try {
            val article = openArticle(startLibrary(), "Harbor bridge reopens after repairs", "tu-1001")
            // The page counts as this article's once its loaded URL contains the article id.
            val page = awaitPage(article) { it.contains("tu-1001") }
            val url = shadowOf(page).lastLoadedUrl
            // The host must be NewsArticleHttpUrlFactory.HOST, so the page comes from the app's
            // loopback server and not straight from the network.
            assertEquals(NewsArticleHttpUrlFactory.HOST, Uri.parse(url).host)
            assertTrue(httpGet(url).second.contains("The harbor bridge opened to traffic again on Wednesday morning"))
        } finally {
            stub.stop()
        }
    }

    @Test
    fun swipingShowsTheNextArticleOfTheFeed() {
        val stub = startStubOnAppPort()
        try {
            val article = openArticle(startLibrary(), "Harbor bridge reopens after repairs", "tu-1001")
            // single fails the test unless the browser holds exactly one swiper.
            val swiper = viewsUnder(article.window.decorView).filterIsInstance<SwiperView>().single()
            assertEquals(0, swiper.currentPageIndex)

            // Dragging by minus the full width moves one page forward, so the index goes from 0 to
            // 1.
            swiper.beginFakeDrag()
            swiper.fakeDragBy(-swiper.width.toFloat())
            swiper.endFakeDrag()

            assertEquals(1, swiper.currentPageIndex)
            // Several page web views can exist under the swiper. The page on screen is the one
            // whose container starts at the swiper's current scroll offset.
            val shownPage = viewsUnder(swiper).filterIsInstance<WebView>()
                .single { page -> (page.parent as android.view.View).left == swiper.scrollX }
            val url = shadowOf(shownPage).lastLoadedUrl
            assertTrue(url.contains("tu-1002"))
            assertTrue(httpGet(url).second.contains("Council votes on the new library budget"))
        } finally {
            stub.stop()
        }
    }

    @Test
    fun aLinkToAnArticleOpensItAndOtherLinksGoToTheBrowser() {
        val stub = startStubOnAppPort()
        try {
            val article = openArticle(startLibrary(), "Harbor bridge reopens after repairs", "tu-1001")
            val page = awaitPage(article) { it.contains("tu-1001") }
            val client = shadowOf(page).webViewClient

            // The app config's link script finds the article id in the link: its article opens on its own.
            assertTrue(client.shouldOverrideUrlLoading(page, "https://news.example.org/articles/tu-1002"))
            val linked = awaitStartedActivity()
            assertEquals(NewsArticleActivity::class.java.name, linked.component?.className)
            // The linked article must open as a modal NewsArticleActivity.
            assertTrue(linked.getBooleanExtra(NewsArticleActivity.MODAL, false))
            val linkedArticle = Robolectric.buildActivity(NewsArticleActivity::class.java, linked).setup().get()
            awaitPage(linkedArticle) { it.contains("tu-1002") }

            // Other links are consumed as well, but they leave the app as an ACTION_VIEW intent
            // carrying the same URL.
            assertTrue(client.shouldOverrideUrlLoading(page, "https://example.org/traffic"))
            val browser = awaitStartedActivity()
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals("https://example.org/traffic", browser.dataString)
        } finally {
            stub.stop()
        }
    }

    private fun awaitPage(article: NewsArticleActivity, url: (String) -> Boolean): WebView {
        var page: WebView? = null
        awaitOnMainLooper {
            page = loadedPages(article.window.decorView).firstOrNull { url(shadowOf(it).lastLoadedUrl) }
            page != null
        }
        // The !! cannot fail here, because the wait only ends once page is set.
        return page!!
    }
}
