package fi.selbenix.maggio.library.paywall

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.copyOfStubData
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.news.viewsUnder
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.shownViews
import fi.selbenix.maggio.library.awaitPurchaseFlowPages
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.visibleTexts
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * Articles opened from the news feed under the paywall (the stub's meter: 2 free articles a month).
 * The stub's feed here also lists its other metered article (tu-1004), a third one (tu-1006) and its
 * premium article (tu-1005).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp")
class ArticlePaywallTest {

    @Test
    fun meteredArticlesOpenUntilTheMeterRunsOutAndThenThePaywallShows() {
        val stub = startStubOnAppPort(dataWithPaywalledArticles())
        try {
            val library = startLibraryPastTheWelcomePage()
            val first = openArticle(library, "Winter market opens at the harbor", "tu-1003")
            awaitOnMainLooper { visibleTexts(first).contains("1 of 2 free articles left this month") }
            assertTrue(articlePage(first).isShown)
            val second = openArticle(library, "Ferry timetable changes for the holidays", "tu-1004")
            awaitOnMainLooper { visibleTexts(second).contains("0 of 2 free articles left this month") }
            assertTrue(articlePage(second).isShown)
            assertTrue(shownViews(first).none { it.id == R.id.m_purchase_flow_web_view })
            assertTrue(shownViews(second).none { it.id == R.id.m_purchase_flow_web_view })

            val third = openArticle(library, "Harbor lights festival returns", "tu-1006")
            // The swiper's neighbouring pages may hold paywall pages of their own.
            assertTrue(awaitPurchaseFlowPages(third).any { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("Subscribe to read on") == true })
            assertFalse(articlePage(third).isShown)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun aUserWhoseTokenTheStubEntitlesReadsAPremiumArticle() {
        val stub = startStubOnAppPort(dataWithPaywalledArticles())
        try {
            // A user signed in earlier, with the token of the stub's subscriber.
            UserProfile.newInstance(ApplicationProvider.getApplicationContext<Application>()).distfreeToken = "subscriber-token-1"
            val library = startLibraryPastTheWelcomePage()
            val article = openArticle(library, "Inside the council's budget talks", "tu-1005")
            // The paywall's state for the article comes from its full article, fetched from the stub.
            letTheStubAnswer()
            assertTrue(shadowOf(articlePage(article)).lastLoadedUrl.contains("tu-1005"))
            assertTrue(articlePage(article).isShown)
            assertTrue(shownViews(article).none { it.id == R.id.m_purchase_flow_web_view })
        } finally {
            stub.stop()
        }
    }

    @Test
    fun aRestoreOnAPremiumArticlesPaywallEndsWithRestoringFalse() {
        val stub = startStubOnAppPort(dataWithPaywalledArticles())
        try {
            val library = startLibraryPastTheWelcomePage()
            val article = openArticle(library, "Inside the council's budget talks", "tu-1005")
            fun paywallPages() = shownViews(article).filterIsInstance<WebView>()
                .filter { it.id == R.id.m_purchase_flow_web_view && shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("Subscribe to read on") == true }
            awaitOnMainLooper { paywallPages().isNotEmpty() }
            // The access states of the article and of the swiper's other articles come from the stub.
            letTheStubAnswer()
            (shadowOf(paywallPages().first()).getJavascriptInterface("RichieAndroidPaywallJSI") as PaywallJavascriptInterface).restorePurchases()
            // The store stand-in finds no purchases at once; every paywall page then ends its restore.
            awaitOnMainLooper { paywallPages().let { pages -> pages.isNotEmpty() && pages.all { shadowOf(it).lastEvaluatedJavascript.orEmpty().contains("\"restoring\":false") } } }
            assertFalse(Provider.async!!.entitlementsProvider!!.entitlementsFromPurchases)
        } finally {
            stub.stop()
        }
    }

    /** Runs the main looper for about two seconds of the app's time while the stub answers what the app asked. */
    private fun letTheStubAnswer() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    /** The library, its welcome page (shown at launch over the feed) closed with its Continue link. */
    private fun startLibraryPastTheWelcomePage(): LibraryActivity {
        val library = startLibrary()
        val welcome = awaitPurchaseFlowPages(library).single()
        assertTrue(shadowOf(welcome).webViewClient.shouldOverrideUrlLoading(welcome, "purchase-flow://return-to-front-page"))
        shadowOf(Looper.getMainLooper()).idle()
        return library
    }

    /**
     * Opens the feed's article as a tap on it does (the app's article opener) and shows the article
     * activity it starts, once its page loads.
     */
    private fun openArticle(library: LibraryActivity, title: String, publisherId: String): NewsArticleActivity {
        awaitOnMainLooper { visibleTexts(library).contains(title) }
        Provider.newsArticleOpenerFactory.value!!.newArticleOpener()!!
            .openArticleId(publisherId, PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT, false) { }
        val article = Robolectric.buildActivity(NewsArticleActivity::class.java, awaitStartedActivity()).setup().get()
        awaitOnMainLooper { articlePageOrNull(article) != null }
        return article
    }

    private fun articlePage(article: NewsArticleActivity): WebView = articlePageOrNull(article)!!

    /** The article's page: its web view in the article swiper, once it loads the article. */
    private fun articlePageOrNull(article: NewsArticleActivity): WebView? {
        return viewsUnder(article.window.decorView).filterIsInstance<WebView>()
            .firstOrNull { it.id != R.id.m_purchase_flow_web_view && shadowOf(it).lastLoadedUrl != null }
    }

    /** A copy of the stub's data whose feed also lists the stub's paywalled articles and a third metered one. */
    private fun dataWithPaywalledArticles(): Path {
        val copy = copyOfStubData().toPath()
        val articles = copy.resolve("news/articles")
        Files.writeString(
            articles.resolve("tu-1006"),
            Files.readString(articles.resolve("tu-1004"))
                .replace("tu-1004", "tu-1006")
                .replace("Ferry timetable changes for the holidays", "Harbor lights festival returns"),
        )
        val feedFile = copy.resolve("news/feed.json")
        val feed = JSONObject(Files.readString(feedFile))
        listOf(
            "tu-1004" to "Ferry timetable changes for the holidays",
            "tu-1006" to "Harbor lights festival returns",
            "tu-1005" to "Inside the council's budget talks",
        ).forEachIndexed { index, (publisherId, title) ->
            feed.getJSONArray("items").put(
                JSONObject()
                    .put("type", "article")
                    .put("id", "5f0c1a62-3c55-4f6e-9d0e-2b7a1c9e4b0$index")
                    .put("publisher_id", publisherId)
                    .put("content_hash", "h$publisherId")
                    .put("title", title)
                    .put("date", "2026-12-15T08:00:00Z")
                    .put("section_title", "News")
                    .put("list_layout_style", "small")
            )
        }
        Files.writeString(feedFile, feed.toString())
        return copy
    }
}
