package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.timesunion.newsapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationDataForwarderTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun deliver(data: Map<String, String>) =
        NotificationDataForwarder(context).handleNotification(
            data,
            R.string.default_notification_channel_id,
            R.drawable.issue_download_notification_small_icon,
            Activity::class.java,
            NotificationCompat.PRIORITY_DEFAULT,
        )

    private fun tapIntent() = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent

    @Test
    fun anArticleAlertBecomesANotificationWhoseTapNamesTheArticle() {
        deliver(mapOf("task_id" to "t1", "title" to "Breaking", "body" to "Read all about it", "publisher-item-id" to "article-42"))

        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Breaking", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Read all about it", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        assertEquals("article-42", tapIntent().getStringExtra(NotificationAlertPresenter.KEY_PUBLISHER_ITEM_ID))
    }

    @Test
    fun anIssueBookmarkBecomesANotificationWhoseTapNamesTheIssuePage() {
        deliver(mapOf("task_id" to "t2", "body" to "Page 5 of today's issue", "issue-guid" to "9b1d", "issue-page" to "5"))

        assertEquals("9b1d", tapIntent().getStringExtra("issue-guid"))
        assertEquals("5", tapIntent().getStringExtra("issue-page"))
    }

    @Test
    fun anIssueBookmarkWithoutItsBodyIsIgnored() {
        deliver(mapOf("task_id" to "t3", "issue-guid" to "9b1d", "issue-page" to "5"))

        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
