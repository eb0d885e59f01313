/*
 * Runs the audiobook library against a local StubServer. The test creates a two-track audiobook,
 * downloads it, stops the server, and reads the first track's bytes through the media item
 * provider's URI and the download cache. It then deletes the book and waits until the cache no
 * longer serves those bytes. The await helper pumps Robolectric's main looper while it polls, so
 * work posted to the main thread runs during every wait.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Guid
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.StorageOption
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.shared.TokenProvider
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudiobookDownloadTest {
    /**
     * Serves the track files that track() points at; tearDown stops it after the test.
     */
    private val server = StubServer.start(0)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Answers every token request at once with the same subscriber token.
     */
    private val tokenProvider = object : TokenProvider {
        override fun token(
            requestReason: TokenProvider.RequestReason,
            tokenRequestTrigger: TokenProvider.TokenRequestTrigger,
            completion: (String?) -> Unit,
        ) = completion("subscriber-token-1")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls the condition for up to 20 s, running the main looper's queued tasks and sleeping 10
     * ms between tries, then fails with "timed out" if the condition is still false.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    /**
     * A track with a declared byte size and a duration in seconds; its guid ends in 030n and its
     * file is track-n.mp3 on the server, so n is kept to one digit to keep the guid's length.
     */
    private fun track(n: Int, size: Long, seconds: Int) = ItemMetadata(
        "Chapter $n",
        "Paul Grey",
        Guid.newGuid("2b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b030$n"),
        null,
        AudioAsset(null, "asset-030$n", URL("${server.baseUrl()}/books/audio/track-$n.mp3"), seconds.toDouble(), size, 1),
    )

    @Test
    fun downloadedAudiobookPlaysFromTheCacheWithoutTheServerAndDeletingRemovesIt() {
        // The device's network is up and validated (the download manager waits for that).
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        val networking = AppdataNetworkingImpl(app)
        val adManager = AdManager.create(app, "test", StorageOption.INTERNAL, networking)
        val urlProvider = object : ExternalUrlProvider {
            override val licenseUrl: URL? = null
        }
        // The same networking object fills both networking parameters.
        val library = createAudiobookLibrary(app, adManager, tokenProvider, urlProvider, networking, networking, JsonSerialization.default)
        var loaded = false
        library.audiobookLoadingCompleted.subscribe { _ -> loaded = true }
        // The test waits for audiobookLoadingCompleted before it calls createAudiobook, so the
        // disk load has finished first.
        library.startLoadingAudiobooksFromDisk()
        await { loaded }

        val guid = Guid.newGuid("1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c03")!!
        val audiobook = library.createAudiobook(guid)!!
        val tracks = listOf(track(1, 47840, 12), track(2, 31928, 8))
        // createMetadata reports success as true, and a book with no download yet is UNDOWNLOADED.
        assertTrue(audiobook.createMetadata(tracks, 1, "A History of Salt", "Paul Grey", null, Kind.AUDIOBOOK))
        assertEquals(Audiobook.DiskState.UNDOWNLOADED, audiobook.diskState)

        val loadingStates = mutableListOf<Audiobook.LoadingState>()
        // Records the loading state on every change, so the first entry is the state reported when
        // the download starts.
        audiobook.events.subscribe { if (it is Audiobook.Event.LoadingStateChanged) audiobook.loadingState?.let(loadingStates::add) }
        audiobook.startDownload(null)
        await { audiobook.diskState == Audiobook.DiskState.DOWNLOADED }
        // The expected total is the two declared sizes, 47 840 + 31 928 = 79 768 bytes, and it is
        // already known in the first state.
        assertEquals(47840L + 31928L, loadingStates.first().totalExpectedByteLength)
        // Two table of contents entries, one per track, must report that they are available
        // offline.
        assertEquals(2, audiobook.generateToc().entries.count { it.isAvailableOffline })

        // With the server gone, the first track's media item is the downloaded one and its bytes
        // come from the download cache.
        server.stop()
        var item: MediaItemWrapper? = null
        // Asks for the first track's media item while the server is down; the URI it gives is then
        // read through the cache.
        Provider.mediaItemProvider.get()!!.mediaItem(tracks[0].guid!!, null).subscribe { wrapper, _ -> item = wrapper }
        await { item != null }
        val uri = Uri.parse(item!!.mediaItem.localConfiguration!!.uri.toString())
        // 47 840 bytes is the first track's declared size, read back with no server running.
        assertEquals(47840, read(uri).size)

        library.deleteAudiobook(audiobook)
        // The book is gone from the library at once, but the track states and the cache entries
        // clear later, so those are awaited.
        assertNull(library.audiobook(guid))
        await { tracks.all { library.trackStore.state(it.guid!!) == TrackState.None } }
        // The download cache no longer holds the track, so without the server it can't be read.
        await { runCatching { read(uri) }.isFailure }
    }

    /**
     * Reads a URI to its end through the cache-backed data source; with the server stopped, this
     * works only while the cache still holds the bytes.
     */
    private fun read(uri: Uri): ByteArray =
        DataSourceInputStream(Provider.cacheDataSourceFactory.get()!!.createDataSource(), DataSpec(uri)).use { it.readBytes() }
}
