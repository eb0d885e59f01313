/*
 * Gives the fixed id of the audiobook player's notification channel and creates that channel on
 * Android 8.0 (API 26) and up, where channels exist.
 */
package fi.selbenix.booklibraryui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** The notification channel of the audiobook player's playing notification. */
object NotificationUtils {
    private const val AUDIOBOOK_PLAYER_CHANNEL_ID = "fi.selbenix.booklibraryui.audiobookplayer"

    fun audiobookPlayerNotificationChannelId(context: Context): String = AUDIOBOOK_PLAYER_CHANNEL_ID

    /** Creates the channel (low importance: the notification makes no sound). */
    fun configureNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so its settings, which the user may have changed,
        // are not overwritten and the call can be repeated.
        if (manager.getNotificationChannel(AUDIOBOOK_PLAYER_CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(AUDIOBOOK_PLAYER_CHANNEL_ID, "Audio player", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            },
        )
    }
}
