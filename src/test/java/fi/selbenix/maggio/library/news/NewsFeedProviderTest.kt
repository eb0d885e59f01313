/*
 * Tests NewsFeedProviderFactory fetching the stub's feed JSON and keeping it in a cache directory.
 * Each factory call creates a new download queue, but all factories in one test share a temporary
 * cacheDir. A second factory therefore sees what the first one stored, which models a restart of
 * the app. FeedUpdates listeners record every update, and awaitUpdate runs the main looper until
 * the requested count has arrived.
 */
package fi.selbenix.maggio.library.news

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsFeedProviderTest {
    private val stub = StubServer.start(0)
    private val cacheDir = Files.createTempDirectory("news-feeds").toFile()

    @After
    fun tearDown() {
        stub.stop()
        cacheDir.deleteRecursively()
    }

    /**
     * The URL factory returns null and the cache path is the temporary directory removed in
     * tearDown.
     */
    private fun factory() = NewsFeedProviderFactory(
        newsFeedQueue = URLDownloadQueue("news_feeds", ApplicationProvider.getApplicationContext<Application>()),
        urlFactory = { null },
        cacheDir = cacheDir.absolutePath,
    )

    @Test
    fun feedFromTheStubIsParsedIntoTheNewsFeed() {
        val feedUrl = "${stub.baseUrl()}/news/feed.json"
        // !! fails the test if the factory gives no provider for the configuration.
        val provider = factory().getNewsFeedProvider(NewsFeedClientConfiguration(feedUrl))!!
        val updates = FeedUpdates().also { provider.addListener(it) }

        provider.update()
        val feed = updates.awaitUpdate()!!

        val articles = feed.articles!!
        // Articles keep the feed's order, identified by publisher id.
        assertEquals(listOf("tu-1001", "tu-1002", "tu-1003"), articles.map { it.publisherId })
        assertEquals("Harbor bridge reopens after repairs", articles[0].title)
        assertEquals("${stub.baseUrl()}/news/images/harbor.png", articles[0].headlineImageUrl)
        assertEquals(NewsListCellLayoutStyle.BIG, articles[0].listLayoutStyleType)
        assertEquals(NewsArticle.ImagePosition.RIGHT, articles[1].imagePosition)
        assertNotNull(articles[0].date)
        // The feed has four items for its three articles.
        assertEquals(4, feed.items!!.size)
        assertEquals("front_banner", feed.bannerAds!!.single().adSlotIdentifier)
        // After a successful load the provider keeps that feed as its last successful update.
        assertEquals(feed, provider.lastSuccessfulUpdate)
    }

    @Test
    fun withTheFeedServerFailingTheStoredFeedIsShownAndTheLoadFails() {
        val feedUrl = "${stub.baseUrl()}/news/feed.json"
        val first = factory().getNewsFeedProvider(NewsFeedClientConfiguration(feedUrl))!!
        val firstUpdates = FeedUpdates().also { first.addListener(it) }
        first.update()
        firstUpdates.awaitUpdate()
        // With the stub stopped, every later network load fails, but the cache still holds the
        // first feed.
        stub.stop()

        // A new start of the app: the stored feed comes first, then the failing load reports null.
        val provider = factory().getNewsFeedProvider(NewsFeedClientConfiguration(feedUrl))!!
        val updates = FeedUpdates().also { provider.addListener(it) }
        provider.preload()
        // preload delivers the stored feed first, with its 3 articles.
        assertEquals(3, updates.awaitUpdate()!!.articles!!.size)
        provider.update()
        // The second update overall is the failed load, reported as null. lastSuccessfulUpdate
        // stays null for this provider even though it showed the cached feed.
        assertNull(updates.awaitUpdate(2))
        assertNull(provider.lastSuccessfulUpdate)
    }
}
