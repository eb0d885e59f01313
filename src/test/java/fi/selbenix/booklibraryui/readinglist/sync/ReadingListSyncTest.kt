/*
 * Exercises ReadingListSyncService against a local StubServer. The service is wired by hand from
 * real networking, a disk store and an event store under a test directory, a token provider that
 * hands back one fixed token, and a host that holds no list. The test counts
 * didPerformNetworkUpdate emissions, and a first refresh yields one. The server is then stopped
 * and a book is added, which must show in the service's list without a second network update. The
 * server is restarted on the same port and refreshed, and the test waits for another update and
 * checks that both the server and the service hold the book.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.common.Guid
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.shared.TokenProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.Executors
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
class ReadingListSyncTest {
    /**
     * Port 0 lets the system choose a free port. It is kept in port so the server can be restarted
     * at the same address that the service's URL points to.
     */
    private var server = StubServer.start(0)
    private val port = server.port()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Calls completion at once with the same token, whatever the reason or trigger.
     */
    private val tokenProvider = object : TokenProvider {
        override fun token(
            requestReason: TokenProvider.RequestReason,
            tokenRequestTrigger: TokenProvider.TokenRequestTrigger,
            completion: (String?) -> Unit,
        ) = completion("subscriber-token-1")
    }
    private val host = object : ReadingListHost {
        override fun readingList(): ReadingList? = null
        override fun onDidUpdateReadingList(list: ReadingList, previous: ReadingList?) = Unit
        override fun emptyListPlaceholder(): ReadingListHost.EmptyListPlaceholderStrings? = null
        override fun onEmptyListPlaceholderButtonClicked() = Unit
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls for up to 10 seconds and runs pending main-looper tasks between checks, so work posted
     * through the main executor can finish. The last assertTrue fails the test if the condition
     * still does not hold.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    /**
     * Reads the server's list directly with the same bearer token, without going through the
     * service.
     */
    private fun serverList(): String {
        val connection = URL("${server.baseUrl()}/books/sync/reading-list").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer subscriber-token-1")
        return connection.inputStream.bufferedReader().readText()
    }

    @Test
    fun bookAddedWhileTheServerIsDownReachesItOnceItIsBack() {
        // Each task is posted to the main looper, which runs only when waitFor or an explicit idle
        // drives it.
        val main = Executor { Handler(Looper.getMainLooper()).post(it) }
        val fs = Executors.newSingleThreadExecutor()
        val networking = AppdataNetworkingImpl(app)
        val gson = GsonProvider.defaultGson
        val dir = File(app.filesDir, "reading-list-test")
        val service = ReadingListSyncService(
            ReadingListSyncNetworking(URL("${server.baseUrl()}/books/sync/reading-list"), networking, tokenProvider,
                TokenProvider.TokenRequestTrigger.READING_LIST_SYNC, networking, gson),
            ReadingListSyncServerDiskStore(File(dir, "items.json"), gson, fs, main),
            ReadingListEventStore(File(dir, "events.json"), gson, fs, main),
            host,
        )
        var networkUpdates = 0
        service.didPerformNetworkUpdate.subscribe { networkUpdates++ }
        // A first sync brings the server's (empty) list.
        service.refresh()
        waitFor { networkUpdates == 1 }

        server.stop()
        val book = Guid.newGuid("1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c01")!!
        service.update(ReadingList(listOf(ReadingListItem(book, Date()))), service.readingList)
        // The list shows the book at once, while its edit waits for the server.
        waitFor { service.readingList?.bookGuids == listOf(book) }
        // The pause plus an idle gives any attempt to reach the stopped server time to finish and
        // call back, so the next assertion shows that no second update came from it.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, networkUpdates)

        // Back on the same address: the pending edit is sent (the request's retry, or the next
        // refresh) and the server's answer holds the book.
        server = StubServer.start(port)
        service.refresh()
        // The check is >= 2 rather than == 2, because both a retry of the pending edit and the
        // refresh may report an update.
        waitFor { networkUpdates >= 2 }
        assertTrue(serverList().contains(book.toString()))
        assertEquals(listOf(book), service.readingList?.bookGuids)
    }
}
