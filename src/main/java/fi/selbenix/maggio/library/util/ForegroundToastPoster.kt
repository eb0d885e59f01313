package fi.selbenix.maggio.library.util

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import fi.selbenix.common.ApplicationLifecycle

/**
 * Shows toasts from anywhere, on the main thread, but only while the app is in the foreground.
 */
class ForegroundToastPoster(
    private val application: Application,
    private val applicationLifecycle: ApplicationLifecycle,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** [duration] is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    fun post(text: String, duration: Int) {
        mainHandler.post {
            if (!applicationLifecycle.appInBackground) {
                Toast.makeText(application, text, duration).show()
            }
        }
    }
}
