/*
 * Checks the news cache against a stub server. An article and an image fetched from the stub are
 * stored, read back after the stub stops, and dropped by a vacuum once the clock has moved past
 * the age limit. The cache reads its time from a lambda over the local var now, so the test ages
 * entries by changing that variable instead of waiting.
 */
package fi.selbenix.maggio.library.news.cache

import android.app.Application
import android.webkit.MimeTypeMap
import fi.selbenix.maggio.library.news.fetchArticleFromCache
import java.io.File
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsCacheTest {
    /**
     * Each test instance gets a fresh temporary directory for the database file, and tearDown
     * deletes it, so runs never share cache contents.
     */
    private val dir: File = Files.createTempDirectory("news-cache").toFile()

    @After
    fun tearDown() {
        dir.deleteRecursively()
    }

    @Test
    fun storedArticleIsReadBackWithTheServerStoppedAndOldEntriesAreVacuumed() = runBlocking {
        // The lambda below captures this var, so every later assignment changes the time the cache
        // sees.
        var now = 1_000_000L
        val cache = NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(File(dir, "newscache.db")))) { now }
        cache.create()

        val stub = StubServer.start(0)
        val articleBytes = URL("${stub.baseUrl()}/news/articles/tu-1001").readBytes()
        val imageUrl = URL("${stub.baseUrl()}/news/images/harbor.png")
        cache.storeArticle("tu-1001", "h1001a", articleBytes)
        val imageBytes = imageUrl.readBytes()
        cache.storeAsset(imageUrl, imageBytes, "image/png")
        // With the stub stopped, every read below has to come from the cache.
        stub.stop()

        val article = fetchArticleFromCache(cache, "tu-1001", "h1001a", MimeTypeMap.getSingleton())
        assertNotNull(article)
        assertEquals("tu-1001", article!!.article.publisherId)
        assertTrue(article.article.contentHTMLDocument!!.contains("Harbor bridge reopens after repairs"))
        // A different content hash gives null, so a stored article is found only under the hash it
        // was stored with.
        assertNull(fetchArticleFromCache(cache, "tu-1001", "other-hash", MimeTypeMap.getSingleton()))
        assertEquals(imageBytes.size, cache.asset(imageUrl)!!.data.size)

        // Ten days is 10 × 86,400,000 = 864,000,000 ms. That is past the seven-day limit of
        // 604,800,000 ms, so both entries count as old.
        now += 10 * 24 * 3600 * 1000L
        // Two removals are expected: the article stored above and the image asset.
        assertEquals(2, cache.vacuum(maxAgeMillis = 7 * 24 * 3600 * 1000L))
        assertNull(cache.article("tu-1001", "h1001a"))
    }
}
