package fi.selbenix.maggio.library.news

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.io.model.AppConfig
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchNewsFeedTest {
    private val stub = StubServer.start(0)
    private val cacheDir = Files.createTempDirectory("news-search").toFile()

    @After
    fun tearDown() {
        stub.stop()
        cacheDir.deleteRecursively()
    }

    @Test
    fun searchFeedListsTheMatchingArticles() {
        // The search URL template of the app config the stub serves: the stub searches its feed's articles.
        val appConfig = GsonProvider.defaultGson.fromJson(URL("${stub.baseUrl()}/distribution/").readText(), AppConfig::class.java)
        val urlProvider = SearchFeedURLProvider(appConfig.topBarConfig.searchConfig!!.searchBaseUrlTemplate!!)
        val factory = NewsFeedProviderFactory(
            newsFeedQueue = URLDownloadQueue("news_feeds", ApplicationProvider.getApplicationContext<Application>()),
            urlFactory = { null },
            cacheDir = cacheDir.absolutePath,
        )

        // An empty query makes no search.
        assertNull(urlProvider.getUrl("   "))

        val provider = factory.getTemporalFeedProvider(urlProvider.getUrl(" harbor ")!!, null)!!
        val updates = FeedUpdates().also { provider.addListener(it) }
        provider.update()

        val results = updates.awaitUpdate()!!
        assertEquals(listOf("tu-1001", "tu-1003"), results.articles!!.map { it.publisherId })
    }
}
