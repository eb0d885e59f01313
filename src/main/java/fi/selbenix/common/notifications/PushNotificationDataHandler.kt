package fi.selbenix.common.notifications

import android.app.Activity
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Shows the data of a push message as a system notification whose tap opens [activityClass].
 */
interface PushNotificationDataHandler {
    /**
     * @param channelId The string resource of the notification channel's id.
     * @param icon The drawable resource of the small icon.
     * @param notificationFlags The notification's priority (NotificationCompat.PRIORITY_*).
     */
    fun handleNotification(
        data: Map<String, String>,
        @StringRes channelId: Int,
        @DrawableRes icon: Int,
        activityClass: Class<out Activity>,
        notificationFlags: Int,
    )
}
