package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.copyOfStubData
import fi.selbenix.maggio.library.editions.awaitStartedReader
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.visibleTexts
import fi.selbenix.maggio.reader.EditionsReaderActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * A tapped push message that names an issue page opens that issue at the page, from the app's start: an issue
 * published after the app loaded its issues list, and page 2 of a spread the reader then draws. (A class of its
 * own: the app's editions stay those of the first start in a test JVM; the test in native graphics runs in a
 * sandbox of its own.)
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PushIssueMessageTest {

    @Test
    fun tappingAMessageNamingAnIssuePageOpensThatIssueAtThePage() {
        val data = copyOfStubData()
        val stub = startStubOnAppPort(data.toPath())
        try {
            val start = startLibrary()
            tapText(start, "Latest issues")
            awaitOnMainLooper { "December 15, 2026" in visibleTexts(start) }
            // The stub publishes a new free issue, and a message names its page.
            val listFile = File(data, "dist/timesunion/v4/issues_metadata.json")
            val list = JSONObject(listFile.readText())
            val added = JSONObject(list.getJSONArray("issues").getJSONObject(1).toString())
                .put("guid", ISSUE).put("name", "December 17, 2026").put("published_at", "2026-12-17T06:00:00Z")
            listFile.writeText(list.put("issues", list.getJSONArray("issues").put(added)).toString())
            File(data, "editions/download_info/$FREE_ISSUE.json").copyTo(File(data, "editions/download_info/$ISSUE.json"))
            val reader = tapMessageNaming(ISSUE, 5)
            assertEquals(ISSUE, File(reader.getStringExtra(EditionsReaderActivity.EXTRA_ISSUE_DIR)!!).name)
            assertEquals(5, reader.getIntExtra(EditionsReaderActivity.EXTRA_PAGE_INDEX, -1))
        } finally {
            stub.stop()
            data.deleteRecursively()
        }
    }

    /**
     * A message naming page 2 opens the reader at the spread of pages 2 and 3 (page index 2), whose two pages the reader
     * draws at once, on two threads, with the graphics runtime as the start command has it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tappingAMessageNamingPage2OpensTheReaderAtThatPage() {
        val stub = startStubOnAppPort()
        try {
            startLibrary()
            val intent = tapMessageNaming(FREE_ISSUE, 2)
            assertEquals(2, intent.getIntExtra(EditionsReaderActivity.EXTRA_PAGE_INDEX, -1))
            val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, intent).setup().get()
            awaitOnMainLooper { reader.readerState != null }
            val state = reader.readerState!!
            val pages = state.spreads[state.currentIndex].pages
            assertEquals(listOf(2, 3), pages.map { it.number })
            awaitOnMainLooper { pages.all { state.imageProvider.cache.getThumbnail(it.id) != null } }
        } finally {
            stub.stop()
        }
    }

    /** Delivers a message naming [page] of the issue [guid] and taps its notification; the reader the library then starts. */
    private fun tapMessageNaming(guid: String, page: Int): Intent {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val message = RemoteMessage.Builder("app")
            .setData(mapOf("task_id" to "task-1", "body" to "Page $page of today's issue", "issue-guid" to guid, "issue-page" to "$page")).build()
        assertTrue(FirebaseMessaging.deliver(context, message))
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        awaitOnMainLooper { notifications.allNotifications.isNotEmpty() }

        // The tap starts LaunchActivity, which hands the message on to the library; the library opens the issue.
        notifications.allNotifications.single().contentIntent.send()
        Robolectric.buildActivity(LaunchActivity::class.java, awaitStartedActivity()).setup()
        val library = awaitStartedActivity()
        assertEquals(LibraryActivity::class.java.name, library.component?.className)
        Robolectric.buildActivity(LibraryActivity::class.java, library).setup()
        return awaitStartedReader()
    }

    private companion object {
        const val FREE_ISSUE = "3f1c6a52-8d2e-4b7a-9c11-0a5e2f7b1d01"
        const val ISSUE = "3f1c6a52-8d2e-4b7a-9c11-0a5e2f7b1d03"
    }
}
