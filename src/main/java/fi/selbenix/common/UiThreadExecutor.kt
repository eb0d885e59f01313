package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs each command on the main thread, posted after the current work there.
 */
object UiThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
