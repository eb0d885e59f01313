package fi.selbenix.common.utils

import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat

/**
 * Helpers over calls whose form depends on the Android version.
 */
object AndroidVersionUtils {
    @JvmStatic
    fun mainLooperHandler(): Handler = Handler(Looper.getMainLooper())

    /** A handler on the calling thread's looper, or on the main looper when the thread has none. */
    @JvmStatic
    fun currentLooperHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    /**
     * The app's default shared preferences (the file android.preference.PreferenceManager
     * used), where settings from earlier app versions are kept.
     */
    @JvmStatic
    fun legacyPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    @JvmStatic
    fun stopForegroundCompat(service: Service, remove: Boolean) {
        if (Build.VERSION.SDK_INT >= 24) {
            service.stopForeground(if (remove) Service.STOP_FOREGROUND_REMOVE else Service.STOP_FOREGROUND_DETACH)
        } else {
            @Suppress("DEPRECATION")
            service.stopForeground(remove)
        }
    }

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}
