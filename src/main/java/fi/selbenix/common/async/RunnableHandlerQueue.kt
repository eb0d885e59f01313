package fi.selbenix.common.async

import android.os.Handler
import android.os.HandlerThread
import fi.selbenix.common.interfaces.RunnableQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * Makes RunnableQueues that run on Android Handlers. Each queue has a thread of its own, so work
 * posted to one queue never waits for another queue.
 */
class RunnableHandlerQueue {

    fun newQueue(): RunnableQueue {
        val thread = HandlerThread("RunnableHandlerQueue-${queueCounter.incrementAndGet()}")
        thread.start()
        return HandlerQueue(Handler(thread.looper))
    }

    private class HandlerQueue(private val handler: Handler) : RunnableQueue {
        override fun post(runnable: Runnable) {
            handler.post(runnable)
        }

        override fun postDelayed(delayMillis: Long, runnable: Runnable) {
            handler.postDelayed(runnable, delayMillis)
        }
    }

    private companion object {
        val queueCounter = AtomicInteger()
    }
}
