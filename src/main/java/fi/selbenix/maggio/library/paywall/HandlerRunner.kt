package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper

/**
 * Runs the scheduled action on the main thread. A negative delay runs it at once (on the next
 * main loop turn).
 */
class HandlerRunner : ScheduledRunner {
    private val handler = Handler(Looper.getMainLooper())
    private var runnable: Runnable? = null

    override fun schedule(delayMs: Long, action: () -> Unit) {
        cancel()
        val work = Runnable {
            runnable = null
            action()
        }
        runnable = work
        handler.postDelayed(work, delayMs.coerceAtLeast(0))
    }

    override fun cancel() {
        runnable?.let(handler::removeCallbacks)
        runnable = null
    }
}
