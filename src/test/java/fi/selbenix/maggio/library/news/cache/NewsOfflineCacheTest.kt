/*
 * Runs the offline path from feed download to loopback article serving. A feed provider loads the
 * stub's feed, and the precacher stores its articles and assets in the cache. The stub is then
 * stopped, and NewsArticleHttpServer serves the article and its image from that cache alone. The
 * cache's clock reads the mutable now, so moving it eight days and running vacuumNewsCache empties
 * the cache, after which the same article URL answers with a server error. tearDown stops both
 * servers and deletes the temporary directory.
 */
package fi.selbenix.maggio.library.news.cache

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.FeedUpdates
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingConnectionProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

/**
 * Precaching stores the feed's articles; with the stub stopped an article still opens through the
 * app's loopback article server, until the cache is vacuumed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsOfflineCacheTest {
    /**
     * Started per test instance. Its base URL builds both the feed URL and the networking's
     * download base.
     */
    private val stub = StubServer.start(0)
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val dir = Files.createTempDirectory("news-offline").toFile()
    /**
     * The cache's clock. Moving this value forward ages every stored entry without waiting.
     */
    private var now = System.currentTimeMillis()
    private val cache = NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(dir.resolve("news.db")))) { now }
        .also { it.create() }
    /**
     * Kept in a field so tearDown can stop the article server even when an assertion fails before
     * the end.
     */
    private var server: NewsArticleHttpServer? = null

    @After
    fun tearDown() {
        server?.stop()
        stub.stop()
        dir.deleteRecursively()
    }

    /**
     * Opens plain connections with no feed transform, reads and writes through the shared cache,
     * and passes image URLs through unscaled.
     */
    private fun networking(baseUrl: String) = NewsNetworking(
        connectionProvider = NewsNetworkingConnectionProvider { url -> url.openConnection() },
        feedTransformer = null,
        remoteFeedDownloadBaseUrl = URL("$baseUrl/news/articles"),
        cache = cache,
        scaledImageUrlProvider = { it },
    )

    @Test
    fun precachedArticleOpensWithTheStubStoppedUntilTheCacheIsVacuumed() {
        val baseUrl = stub.baseUrl()
        val feedUrl = "$baseUrl/news/feed.json"
        val provider = NewsFeedProviderFactory(
            newsFeedQueue = URLDownloadQueue("news_feeds", application),
            urlFactory = { null },
            cacheDir = dir.absolutePath,
        ).getNewsFeedProvider(NewsFeedClientConfiguration(feedUrl))!!
        // The listener is added before update() so it is already present when the feed arrives;
        // awaitUpdate then waits for it.
        val updates = FeedUpdates().also { provider.addListener(it) }
        provider.update()
        updates.awaitUpdate()

        val preferences = application.getSharedPreferences("news-offline-test", Context.MODE_PRIVATE)
        val precacher = NewsOfflinePrecacher(
            application,
            cache,
            feedUrls = listOf(URL(feedUrl)),
            networking(baseUrl),
            NewsFeedsUpdatesObserver(UserProfile.newInstance(application), preferences),
        ) { emptySet() }
        // precache() returns a nullable job. Joining it waits for storing to finish before the
        // stub goes down.
        runBlocking { precacher.precache()!!.join() }
        stub.stop()

        // Listens on port 0 and gets its networking through a lambda over the same cache. With the
        // stub stopped, only cached data can answer.
        val articleServer = NewsArticleHttpServer(
            { null }, { null }, Executors.newSingleThreadScheduledExecutor(), Executors.newCachedThreadPool(), 0,
            networking = { networking(baseUrl) },
        ).also { it.start() }
        server = articleServer
        // The article path is /article/<publisherId>/<contentHash>/, and the image is then
        // requested by appending its file name to this URL.
        val articleUrl = "http://127.0.0.1:${articleServer.getListeningPort()}/article/tu-1001/h1001a/"

        val (status, page) = get(articleUrl)
        assertEquals(200, status)
        assertTrue(page.contains("Harbor bridge reopens after repairs"))
        assertEquals(200, get(articleUrl + "harbor.png").first)

        // A week later the vacuum drops what was stored, and the article can't open offline.
        now += TimeUnit.DAYS.toMillis(8)
        // vacuumNewsCache gets the advanced clock value. Joining its job makes the deletion finish
        // before the next request.
        runBlocking { vacuumNewsCache(preferences, cache, now)!!.join() }
        // Any 5xx status passes. The check is only that the article no longer opens once its data
        // is gone.
        assertTrue(get(articleUrl).first >= 500)
    }

    /**
     * Returns the status and the body. For a status of 400 or above the body is left empty,
     * because HttpURLConnection.inputStream throws on error responses.
     */
    private fun get(url: String): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        val status = connection.responseCode
        val body = if (status < 400) connection.inputStream.bufferedReader().readText() else ""
        connection.disconnect()
        return status to body
    }
}
