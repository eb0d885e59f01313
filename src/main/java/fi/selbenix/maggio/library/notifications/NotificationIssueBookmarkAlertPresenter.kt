/*
 * Turns issue-bookmark push data into a system notification that opens the given activity with the
 * issue's guid or title and its page as extras. The data is parsed by
 * NotificationIssueBookmarkDescription.create, and nothing is shown if that yields null. The
 * notification id comes from the description, so a later bookmark for the same issue and page
 * replaces the earlier notification.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat

import fi.selbenix.common.notifications.PushNotificationDataHandler

internal class NotificationIssueBookmarkAlertPresenter(
    val context: Context,
) : PushNotificationDataHandler {

    override fun handleNotification(
        data: Map<String, String>,
        @StringRes defaultNotificationChannelIdResourceId: Int,
        @DrawableRes smallIconResourceId: Int,
        activityClass: Class<out Activity>,
        notificationFlags: Int,
    ) {
        // create returns null when the body or page is missing, when both identifiers are missing,
        // or when the page is not an integer.
        val description = NotificationIssueBookmarkDescription.create(data) ?: return

        val builder = NotificationCompat.Builder(
            context,
            context.getString(defaultNotificationChannelIdResourceId),
        ).apply {
            setSmallIcon(smallIconResourceId)
            setContentTitle(context.getString(context.applicationInfo.labelRes))
            setContentText(description.body)
            setStyle(NotificationCompat.BigTextStyle().bigText(description.body))
            // The caller's notificationFlags value is used as the priority; NotificationsManager
            // passes NotificationCompat.PRIORITY_DEFAULT.
            priority = notificationFlags
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            setAutoCancel(true)
        }

        val resultIntent = Intent(context, activityClass).apply {
            // CLEAR_TASK together with NEW_TASK clears the activity's existing task, so a tap
            // starts it anew with these extras.
            setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK,
            )
            // A guid wins over a title. When both are present, only the guid and the page are
            // sent. The extra keys match the data keys of NotificationIssueBookmarkDescription;
            // the page goes as a string, as LaunchActivity hands it on.
            val issueGuid = description.issueGuid
            if (issueGuid != null) {
                putExtra("issue-guid", issueGuid)
                putExtra("issue-page", description.issuePage.toString())
            } else if (description.issueTitle != null) {
                putExtra("issue-title", description.issueTitle)
                putExtra("issue-product-tag", description.issueProductTag)
                putExtra("issue-page", description.issuePage.toString())
            }
        }

        // Using the current time as the request code keeps each PendingIntent distinct. Intents
        // that differ only in extras count as equal, so reusing a code without an update flag
        // would hand back an older intent with its old extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            resultIntent,
            PendingIntent.FLAG_IMMUTABLE,
        )

        builder.setContentIntent(pendingIntent)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        manager.notify(
            description.notificationIdentifier,
            builder.build(),
        )
    }
}
