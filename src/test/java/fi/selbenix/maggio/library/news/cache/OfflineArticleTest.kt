package fi.selbenix.maggio.library.news.cache

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.news.httpGet
import fi.selbenix.maggio.library.news.loadedPages
import fi.selbenix.maggio.library.news.openArticle
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The news downloaded for offline reading (the offline news cache): an article then opens with the stub stopped. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp")
class OfflineArticleTest {

    @Test
    fun aPrecachedArticleOpensWithTheStubStopped() {
        val stub = startStubOnAppPort()
        val library = try {
            startLibrary().also {
                awaitOnMainLooper { Provider.async?.settingsNewsCache != null }
                // The settings' "download news for offline reading".
                val download = Provider.async!!.settingsNewsCache!!.downloadForOffline()
                awaitOnMainLooper { download.isCompleted }
                assertTrue(Provider.async!!.settingsNewsCache!!.state.value is SettingsNewsCache.State.Downloaded)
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
}
