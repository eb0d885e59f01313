/*
 * Exercises push handling in a started app. Each test uses withApp to start the stub on the app's
 * port and the library, delivers messages through FirebaseMessaging.deliver, and reads the posted
 * notifications from the shadow NotificationManager. One test checks that the stub received the
 * app's token with the breaking-news topic. The others check three cases: a titled message becomes
 * a notification whose tap reaches NewsArticleActivity through LaunchActivity and LibraryActivity;
 * an issue message with no body posts nothing; and one page of two issues named by title gives two
 * notifications.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.StubServer

/** Push messages from the app's start: the token's registration, a delivered message's notification and its tap. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PushNotificationsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read returns the notifications posted so far rather than a snapshot.
     */
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * The stub is stopped in finally, so a failing test body still stops it.
     */
    private fun withApp(run: (StubServer) -> Unit) {
        val stub = startStubOnAppPort()
        try {
            startLibrary()
            run(stub)
        } finally {
            stub.stop()
        }
    }

    private fun deliver(vararg data: Pair<String, String>) {
        // Every message carries task_id task-1 first. A later pair that repeats task_id replaces
        // it, because mapOf keeps the last value for a key.
        val message = RemoteMessage.Builder("app").setData(mapOf("task_id" to "task-1", *data)).build()
        assertTrue(FirebaseMessaging.deliver(context, message))
    }

    /** Taps [notification]: LaunchActivity starts on its intent and hands it on in the LibraryActivity intent it starts. */
    private fun tap(notification: Notification): Intent {
        notification.contentIntent.send()
        // Each hop's component is asserted before it is built, so a wrong hop fails at that point.
        val launch = awaitStartedActivity()
        assertEquals(LaunchActivity::class.java.name, launch.component?.className)
        Robolectric.buildActivity(LaunchActivity::class.java, launch).setup()
        val library = awaitStartedActivity()
        assertEquals(LibraryActivity::class.java.name, library.component?.className)
        return library
    }

    @Test
    fun afterStartTheStubHasTheAppsToken() = withApp { stub ->
        val token = FirebaseMessaging.getInstance().token.result
        // Fetches the list afresh on each call, so the await below polls until the app has
        // registered.
        fun registrations() = JSONArray(URL("${stub.baseUrl()}/push/registrations").readText())
        awaitOnMainLooper { registrations().length() > 0 }
        // The first entry is itself a JSON string, so it is parsed a second time into an object.
        val registration = JSONObject(registrations().getString(0))
        assertEquals(token, registration.getString("token"))
        assertEquals("breaking-news", registration.getJSONArray("topics").getString(0))
    }

    @Test
    fun aMessageWithTitleAndBodyShowsAsANotificationWhoseTapOpensTheArticleItNames() = withApp {
        deliver("title" to "Breaking", "body" to "The bridge is open", "publisher-item-id" to "tu-1002")
        awaitOnMainLooper { notifications.isNotEmpty() }
        val notification = notifications.single()
        assertEquals("Breaking", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("The bridge is open", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())

        // The library, built from the tap's intent, is what starts the article activity.
        Robolectric.buildActivity(LibraryActivity::class.java, tap(notification)).setup()
        val article = awaitStartedActivity()
        assertEquals(NewsArticleActivity::class.java.name, article.component?.className)
    }

    @Test
    fun anIssueMessageMissingItsBodyIsIgnored() = withApp {
        deliver("issue-guid" to ISSUE, "issue-page" to "5")
        // Runs all pending main-thread work once instead of awaiting, because no notification is
        // expected to appear.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun messagesNamingTheSamePageOfTwoIssuesByTitleShowTwoNotifications() = withApp {
        for (title in listOf("December 15, 2026", "December 16, 2026")) {
            deliver("body" to "Page 3 of $title", "issue-title" to title, "issue-product-tag" to "timesunion", "issue-page" to "3")
        }
        // Same page 3 but different issue titles, and two notifications are expected, so the
        // second message does not replace the first.
        awaitOnMainLooper { notifications.size == 2 }
    }

    private companion object {
        const val ISSUE = "3f1c6a52-8d2e-4b7a-9c11-0a5e2f7b1d01"
    }
}
