package fi.selbenix.maggio.library.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.timesunion.newsapp.R

import fi.selbenix.maggio.library.ui.LaunchActivity

class NotificationAlertPresenter(val context: Context) : PushNotificationDataHandler {
    companion object {
        /**
         * Key for the intent extra. It differs from the "publisher-item-id" key in the push data.
         */
        const val KEY_PUBLISHER_ITEM_ID = "publisher_item_id"
    }

    override fun handleNotification(data: Map<String, String>) {
        // Payloads with neither title nor body post nothing.
        val alertDescription = NotificationAlertDescription.create(data) ?: return
        val notificationChannelId = context.getString(R.string.default_notification_channel_id)
        val notificationBuilder = NotificationCompat.Builder(context, notificationChannelId).apply {
            setSmallIcon(R.drawable.issue_download_notification_small_icon)
            setContentTitle(alertDescription.title)
            priority = NotificationCompat.PRIORITY_DEFAULT
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            if (alertDescription.body != null) {
                setContentText(alertDescription.body)
                setStyle(NotificationCompat.BigTextStyle().bigText(alertDescription.body))
            }
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            setAutoCancel(true)
        }

        val entryIntent = Intent(context, LaunchActivity::class.java).apply {
            // Starts a fresh task at LaunchActivity. NotificationArticleOpener later reads the
            // item id extra from this intent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if (alertDescription.publisherItemId != null) {
                putExtra(KEY_PUBLISHER_ITEM_ID, alertDescription.publisherItemId)
            }
        }
        // A distinct request code keeps each alert from reusing an earlier PendingIntent whose
        // extras hold another item id.
        val requestId = System.currentTimeMillis().toInt()
        notificationBuilder.setContentIntent(
            PendingIntent.getActivity(context, requestId, entryIntent, 0)
        )

        with(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
            notify(alertDescription.notificationIdentifier, notificationBuilder.build())
        }
    }
}
