package fi.selbenix.common.rx

import android.os.Handler
import android.os.Looper
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.concurrent.Executor

/**
 * The Scheduler of the main thread. Work is always posted to the main looper, also when scheduled
 * from the main thread, so observeOn keeps the events in order.
 */
object UiScheduler {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    val scheduler: Scheduler = Schedulers.from(Executor { mainHandler.post(it) })
}
