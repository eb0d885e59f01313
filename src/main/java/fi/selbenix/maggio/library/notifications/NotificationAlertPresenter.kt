/*
 * Turns an alert push payload into a system notification that, when tapped, launches the given
 * activity in a fresh task. NotificationAlertDescription parses the payload, and an invalid
 * payload is dropped without any notification. The item id travels in an intent extra under
 * KEY_PUBLISHER_ITEM_ID, which NotificationArticleOpener checks for when the activity receives the
 * intent.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import fi.selbenix.common.notifications.PushNotificationDataHandler

class NotificationAlertPresenter(val context: Context) : PushNotificationDataHandler {
    companion object {
        const val KEY_PUBLISHER_ITEM_ID = "publisher_item_id"
    }

    override fun handleNotification(
        data: Map<String, String>,
        channelId: Int,
        icon: Int,
        activityClass: Class<out Activity>,
        notificationFlags: Int,
    ) {
        val alertDescription = NotificationAlertDescription.create(data) ?: return
        // channelId is a string resource id, and its text names the channel the notification is
        // posted to.
        val notificationChannelId = context.getString(channelId)
        val notificationBuilder = NotificationCompat.Builder(context, notificationChannelId).apply {
            setSmallIcon(icon)
            setContentTitle(alertDescription.title)
            priority = notificationFlags
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            // The body is optional, so an alert with only a title gets no content text; the big
            // text style lets a long body expand.
            if (alertDescription.body != null) {
                setContentText(alertDescription.body)
                setStyle(NotificationCompat.BigTextStyle().bigText(alertDescription.body))
            }
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            setAutoCancel(true)
        }

        val entryIntent = Intent(context, activityClass).apply {
            // Starts a fresh task at the activity. NotificationArticleOpener later reads the
            // item id extra from this intent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if (alertDescription.publisherItemId != null) {
                putExtra(KEY_PUBLISHER_ITEM_ID, alertDescription.publisherItemId)
            }
        }
        // The request code is the low 32 bits of the current time in milliseconds.
        val requestId = System.currentTimeMillis().toInt()
        notificationBuilder.setContentIntent(
            PendingIntent.getActivity(context, requestId, entryIntent, PendingIntent.FLAG_IMMUTABLE)
        )

        with(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
            // Posting with an id that is already shown replaces that notification rather than
            // adding a second one.
            notify(alertDescription.notificationIdentifier, notificationBuilder.build())
        }
    }
}
