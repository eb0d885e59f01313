package fi.selbenix.maggio.library.news.cache

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.installManifestProviders
import fi.selbenix.maggio.library.news.httpGet
import fi.selbenix.maggio.library.news.loadedPages
import fi.selbenix.maggio.library.news.openArticle
import fi.selbenix.maggio.library.setUpGraphicsJni
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * The offline news cache, filled after the launch's load of the tab feeds: an article then opens with the stub stopped.
 * The library comes up while that load has stored the feed it got but not yet handed it over (the main thread busy), so
 * the library's news list loads the feed again in its place and first shows the stored one.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp")
class OfflineArticleTest {

    @Test
    fun theFeedsArticlesStoredAfterTheLaunchOpenWithTheStubStopped() {
        val stub = startStubOnAppPort()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val feedFile = File(app.filesDir, "maggionews2/feeds/${Helpers.sha256Hash("${stub.baseUrl()}/news/feed.json")}.json")
        val library = try {
            setUpGraphicsJni()
            installManifestProviders()
            val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
            var started: Intent? = null
            runMainTasksUntil {
                started = shadowOf(app).nextStartedActivity
                started != null
            }
            // Up to the launch's load having stored the feed; handing it over is a main-thread task still to come.
            runMainTasksUntil { feedFile.isFile }
            Robolectric.buildActivity(LibraryActivity::class.java, started).setup().get().also {
                launch.pause().stop().destroy()
                awaitOnMainLooper { runBlocking { Provider.newsCache.get()?.article("tu-1001", "h1001a") } != null }
            }
        } finally {
            stub.stop()
        }

        val article = openArticle(library, "Harbor bridge reopens after repairs", "tu-1001")
        var url: String? = null
        awaitOnMainLooper {
            url = loadedPages(article.window.decorView).map { shadowOf(it).lastLoadedUrl }.firstOrNull { it.contains("tu-1001") }
            url != null
        }
        assertTrue(httpGet(url!!).second.contains("The harbor bridge opened to traffic again on Wednesday morning"))
    }

    /** Runs the main looper's tasks one at a time, its clock going on while none is due, until [condition] holds. */
    private fun runMainTasksUntil(condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            if (looper.isIdle) {
                Thread.sleep(5)
                ShadowSystemClock.advanceBy(Duration.ofMillis(25))
            } else {
                looper.runOneTask()
            }
        }
    }
}
