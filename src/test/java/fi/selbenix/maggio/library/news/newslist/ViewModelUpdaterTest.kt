/*
 * Drives ViewModelUpdater over a feed provider for the stub and records every view model it emits,
 * first with the stub running and then with it stopped. Each run builds a fresh provider factory
 * over the same cache directory, so the offline run sees whatever the online run stored there.
 */
package fi.selbenix.maggio.library.news.newslist

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ViewModelUpdaterTest {
    private val cacheDir = Files.createTempDirectory("news-list").toFile()

    @After
    fun tearDown() {
        cacheDir.deleteRecursively()
    }

    private fun factory() = NewsFeedProviderFactory(
        newsFeedQueue = URLDownloadQueue("news_feeds", ApplicationProvider.getApplicationContext<Application>()),
        urlFactory = { null },
        cacheDir = cacheDir.absolutePath,
    )

    /**
     * Records emitted view models until one satisfies until, pumping the main looper about every
     * 10 ms and failing after 20 seconds. onDestroy runs before the list is returned so the
     * updater stops emitting.
     */
    private fun viewModels(feedUrl: String, until: (ViewModel) -> Boolean): List<ViewModel> {
        val models = mutableListOf<ViewModel>()
        val updater = ViewModelUpdater(factory().getNewsFeedProvider(feedUrl)!!, object : ViewModelUpdater.Listener {
            override fun onViewModelUpdate(viewModel: ViewModel) {
                models.add(viewModel)
            }
        }, true)
        val deadline = System.currentTimeMillis() + 20_000
        while (models.none(until)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        updater.onDestroy()
        return models
    }

    @Test
    fun listShowsTheFeedAndTheStoredFeedWhenTheServerFails() {
        val stub = StubServer.start(0)
        val feedUrl = "${stub.baseUrl()}/news/feed.json"
        val online = viewModels(feedUrl) { it.newsFeed != null }
        // The first emission is the loading state, which comes before any feed.
        assertTrue(online.first().isProgressBarVisible)
        assertEquals("Harbor bridge reopens after repairs", online.last().newsFeed!!.articles!![0].title)
        stub.stop()

        // Server down: the stored feed is shown, not the failure.
        val offline = viewModels(feedUrl) { it.newsFeed != null }
        // Three articles is the size of the feed that the online run fetched and stored.
        assertTrue(offline.last().isGridViewVisible)
        assertEquals(3, offline.last().newsFeed!!.articles!!.size)
    }
}
