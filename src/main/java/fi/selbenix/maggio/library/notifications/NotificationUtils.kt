package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Notification channels (API 26 and up; below that there are none and these do nothing).
 */
object NotificationUtils {
    /** Creates the channel, or renames an existing one; its importance is the default. */
    fun configureNotificationChannel(
        context: Context,
        channelId: String,
        channelName: String,
        vibrate: Boolean,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        channel.enableVibration(vibrate)
        notificationManager(context).createNotificationChannel(channel)
    }

    fun deleteNotificationChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        notificationManager(context).deleteNotificationChannel(channelId)
    }

    private fun notificationManager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
