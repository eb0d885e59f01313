/*
 * Loads one podcast by guid through PodcastProvider from the stub and checks its title, episode
 * titles and audio URLs. It then stops the stub and asks a newly built provider for the same
 * podcast. That second provider shares only the cache directory and the ETag preferences with the
 * first. The await helper pumps the main looper until the subscriber has a value.
 */
package fi.selbenix.booklibraryui.feed

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PodcastProviderTest {
    private val stub = StubServer.start(0)

    @After
    fun stopStub() = stub.stop()

    @Test
    fun podcastComesFromTheStubWithItsEpisodesAndIsKeptForTheNextRun() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val networking = AppdataNetworkingImpl(context)
        val guid = Guid.newGuid("3b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3d01")!!
        // A local function, so each call builds a new provider; the cache directory and the
        // "podcast_etags" preferences are what the two instances have in common.
        fun provider() = PodcastProvider(
            cacheDirectory = File(context.filesDir, "podcasts").also { it.mkdirs() },
            prefixUrl = URL(stub.baseUrl() + "/books/podcasts"),
            debugNetworking = networking,
            networking = networking,
            etagSettings = context.getSharedPreferences("podcast_etags", Context.MODE_PRIVATE),
            networkStateProvider = NetworkStateProvider(context),
            json = JsonSerialization.default,
            mainExecutor = ExecutorPool.uiExecutor,
        )

        var podcast: Podcast? = null
        // Only a value callback is given here.
        provider().podcast(guid).subscribe { podcast = it }
        await { podcast != null }
        assertEquals("Harbor Talk", podcast!!.title)
        assertEquals(listOf("The first tide", "Fog and fishermen"), podcast!!.episodes?.map { it.title })
        // Audio URLs are expected under the stub's base URL.
        assertTrue(podcast!!.episodes!!.first().audioUrl.toString().startsWith(stub.baseUrl() + "/books/audio/"))

        // A fresh provider (the next run) has the stored copy, even with the server gone.
        stub.stop()
        var again: Podcast? = null
        // The error callback is empty: with the stub stopped, only a value from the stored copy
        // ends the wait.
        provider().podcast(guid).subscribe({ again = it }, {})
        await { again != null }
        // Episodes are compared by guid and in order.
        assertEquals(podcast!!.episodes?.map { it.guid }, again!!.episodes?.map { it.guid })
    }

    /**
     * Polls for up to 10 s, idling the main looper every 10 ms, then fails with "timed out" if the
     * condition is still false.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }
}
