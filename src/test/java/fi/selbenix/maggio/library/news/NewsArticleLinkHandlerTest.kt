/*
 * Loads the app config from the stub's distribution endpoint and builds a NewsArticleLinkHandler
 * from its link id extractor script. The opener callback records each article id and completes
 * with true. An article link must be claimed, reach the opener with its id and complete. Any other
 * link must be declined without reaching the opener.
 */
package fi.selbenix.maggio.library.news

import android.app.Application
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

/** A link in an article is handled by the app config's link id extractor script (Duktape stand-in). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsArticleLinkHandlerTest {
    private val stub = StubServer.start(0)

    @After
    fun tearDown() {
        stub.stop()
    }

    @Test
    fun articleLinkOpensTheLinkedArticleAndOtherLinksAreLeftToTheBrowser() {
        // The config is parsed with the app's shared Gson, so its field mapping matches the app.
        val appConfig = GsonProvider.defaultGson.fromJson(URL("${stub.baseUrl()}/distribution/").readText(), AppConfig::class.java)
        val opened = mutableListOf<String>()
        val handler = NewsArticleLinkHandler(appConfig.newsConfig.articlesLinkIdExtractorJs!!) { articleId, completion ->
            opened.add(articleId)
            completion(true)
        }
        var completed: Boolean? = null

        // handleUrl returns whether it took the link, and the completion receives what the opener
        // reported.
        assertTrue(handler.handleUrl("https://news.example.org/articles/tu-1002") { completed = it })
        assertEquals(listOf("tu-1002"), opened)
        assertEquals(true, completed)

        assertFalse(handler.handleUrl("https://example.org/traffic") { completed = it })
        // A declined link must not add to the opened ids.
        assertEquals(listOf("tu-1002"), opened)
        handler.invalidate()
    }
}
