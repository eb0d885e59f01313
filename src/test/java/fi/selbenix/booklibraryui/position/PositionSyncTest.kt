/*
 * Tests position sync on three levels. Two ReducerStore "runs" with separate files but the same
 * token show that one run's uploaded position reaches the other as another device's. Direct
 * reducer calls show that a position sent after a failed upload still yields an effect. A direct
 * call to ListeningPositionController picks between a local and a remote position. The stores post
 * their UI work to the main looper, so waitFor has to idle it for any state to change.
 */
package fi.selbenix.booklibraryui.position

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorShowPlayer
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackAvailable
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackNotAvailable
import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.common.appconfig.DateFormatFactory
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.shared.TokenProvider
import java.io.File
import java.net.URL
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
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
import fi.selbenix.booklibraryui.audiobooks.Position as AudioPlayerPosition

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PositionSyncTest {
    private val server = StubServer.start(0)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val networking = AppdataNetworkingImpl(app)
    /**
     * Dates are parsed with the two formats listed for DateParser, and MediaType uses its own
     * adapter.
     */
    private val gson = GsonProvider.defaultGson.newBuilder()
        .registerTypeAdapter(Date::class.java, DateParser(listOf(DateFormatFactory.millisecondsWithZDateFormat(), DateFormatFactory.booksJsonDateFormat())))
        .registerTypeAdapter(MediaType::class.java, MediaTypeSerialization())
        .create()
    /**
     * Both runs get the same fixed token, which is why they end up with the same user key.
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
     * Polls for up to 10 s, idling the main looper every 10 ms, then fails with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    /** One run of the app: its own files (one device), the same user. */
    private fun run(name: String): ReducerStore<PositionSyncState, PositionSyncCommand> =
        ReducerStore(PositionSyncState(), Reducer(reducerContext(name)::reduce), Looper.getMainLooper())

    /**
     * Each name gets its own state files under filesDir, so two names act as two devices.
     */
    private fun reducerContext(name: String): PositionSyncReducerContext {
        // The pair's first is a UI executor that posts to the main looper, and its second is a new
        // single-thread executor for file work.
        val main = Executors.newSingleThreadExecutor().let { fs ->
            java.util.concurrent.Executor { android.os.Handler(Looper.getMainLooper()).post(it) } to fs
        }
        val dir = File(app.filesDir, name)
        return PositionSyncReducerContext(
            delay = PositionSyncDelay(),
            localStore = PositionSyncLocalStore(
                fsExecutor = main.second,
                stateFile = File(dir, "state.json"),
                serverStateFile = File(dir, "server-state.json"),
                gson = gson,
                uiExecutor = main.first,
            ),
            uiExecutor = main.first,
            networking = PositionSyncNetworking(URL("${server.baseUrl()}/books/positions"), networking, networking, gson, tokenProvider),
        )
    }

    @Test
    fun positionReachedOnOneRunIsTakenUpByAFreshRunOfTheSameUser() {
        val book = UUID.fromString("1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c03")
        val first = run("first")
        first.send(LoadLocalStateAndRegisterUser)
        // Both the device key and the server state must be in place before a position is sent.
        waitFor { first.currentValue.currentDeviceKey != null && first.currentValue.serverState != null }

        first.send(UpdateWithAudioPosition(book, AudioPosition.fromPosition(AudioPlayerPosition(1, 4_000, 0.6))))
        // The upload goes at once after the first position, and the server is read again.
        waitFor { first.currentValue.localPositions.isEmpty() && first.currentValue.serverState?.contentPositions?.positions?.isNotEmpty() == true }
        assertEquals(AudioPlayerPosition(1, 4_000, 0.6), first.currentValue.latestAudioPositionOnThisDevice(book))

        val second = run("second")
        // Same token, new files: the second run registers a new device under the first run's user.
        second.send(LoadLocalStateAndRegisterUser)
        waitFor { second.currentValue.latestAudioPositionOnOtherDevice(book) != null }
        assertEquals(first.currentValue.userKey, second.currentValue.userKey)
        assertEquals(AudioPlayerPosition(1, 4_000, 0.6), second.currentValue.latestAudioPositionOnOtherDevice(book))
        // The second run has played nothing itself, so it has no position on this device.
        assertNull(second.currentValue.latestAudioPositionOnThisDevice(book))
    }

    @Test
    fun aPositionAfterAFailedUploadSchedulesAnotherUpload() {
        val book = UUID.fromString("1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c03")
        val context = reducerContext("failed-upload")
        // The state starts with a user and its device key, so no registration is needed.
        var state = PositionSyncState(userKey = "user-1", deviceKeys = mapOf("user-1" to "device-1"))
        state = context.reduce(state, UpdateWithAudioPosition(book, AudioPosition.fromPosition(AudioPlayerPosition(1, 4_000, 0.6)))).first
        // The upload effect from this step is dropped, and its outcome is fed in by hand on the
        // next step.
        state = context.reduce(state, UploadPositions).first
        // The upload failed (e.g. offline): its error reaches the store as ReportError.
        state = context.reduce(state, ReportError(java.io.IOException("offline"))).first
        // Only the number of effects is checked: the new position must produce exactly one.
        val (_, effects) = context.reduce(state, UpdateWithAudioPosition(book, AudioPosition.fromPosition(AudioPlayerPosition(1, 9_000, 0.7))))
        assertEquals(1, effects.size)
    }

    @Test
    fun theLocalPositionIsPlayedWhenTheOtherDevicesCannotBe() {
        val local = AudioPlayerPosition(1, 4_000, 0.6)
        assertEquals(
            ListeningBehaviorShowPlayer(local),
            ListeningPositionController.behaviorForPositions(local, AudioPlayerPosition(7, 1_000, 0.9), PositionPlaybackAvailable(60_000), PositionPlaybackNotAvailable),
        )
    }
}
