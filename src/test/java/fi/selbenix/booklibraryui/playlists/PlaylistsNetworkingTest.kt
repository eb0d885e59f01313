/*
 * Runs PlaylistsNetworking against the stub's playlist endpoints in a fixed sequence: it creates a
 * playlist, lists the playlists twice, makes one edit with an old revision, makes one edit with
 * the current revision, and deletes the playlist. Each call returns a Single, which await turns
 * into a Result, so an expected failure can be inspected and not thrown. The token provider
 * answers every request at once with the same token.
 */
package fi.selbenix.booklibraryui.playlists

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Guid
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Single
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
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaylistsNetworkingTest {
    private val server = StubServer.start(0)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The completion is called synchronously with a fixed token, whatever the reason or trigger.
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
     * Subscribes to both outcomes, pumps the main looper for up to 10 s, and throws AssertionError
     * if neither callback fired; an error becomes Result.failure for the caller.
     */
    private fun <T> await(single: Single<T>): Result<T> {
        var result: Result<T>? = null
        single.subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: throw AssertionError("timed out")
    }

    @Test
    fun playlistIsCreatedListedAndEditedOnlyAgainstItsLatestRevision() {
        val networking = AppdataNetworkingImpl(app)
        val playlists = PlaylistsNetworking(
            URL("${server.baseUrl()}/books/playlists"),
            networking,
            tokenProvider,
            TokenProvider.TokenRequestTrigger.PLAYLISTS,
            networking,
            GsonProvider.defaultGson,
            app.getSharedPreferences("playlists-test", Context.MODE_PRIVATE),
        )
        val first = Guid.newGuid("2b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b0101")!!
        val second = Guid.newGuid("2b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b0301")!!

        // A new playlist keeps the track order given and starts at revision 1.
        val created = await(playlists.createPlaylist(PlaylistEdit.new(listOf(first, second), "Evening"))).getOrThrow()
        assertEquals(listOf(first, second), created.tracks)
        assertEquals(1, created.revision)

        // The first listing has no stored ETag, so it carries a value.
        val listed = await(playlists.allPlaylists()).getOrThrow().value!!
        assertEquals(listOf("Evening"), listed.playlists.map { it.name })
        // Unchanged since: the stored ETag gets a 304, which is an empty answer.
        assertNull(await(playlists.allPlaylists()).getOrThrow().value)

        // previousRevision 0 does not match the playlist's revision 1, so the edit fails; the
        // failure is kept in the Result.
        val stale = await(playlists.editPlaylist(created.guid, PlaylistEdit.edit(listOf(second), "Evening", previousRevision = 0)))
        // The rejection arrives as TokenProviderDownload.UnknownException carrying HTTP status
        // 400.
        assertEquals(400, (stale.exceptionOrNull() as TokenProviderDownload.UnknownException).httpStatusCode)

        // previousRevision 1 matches the created playlist, so the edit goes through and the
        // revision rises to 2, with the reversed order kept.
        val edited = await(playlists.editPlaylist(created.guid, PlaylistEdit.edit(listOf(second, first), "Evening", previousRevision = 1))).getOrThrow()
        assertEquals(listOf(second, first), edited.tracks)
        assertEquals(2, edited.revision)
        assertTrue(await(playlists.deletePlaylist(created.guid)).isSuccess)
    }
}
