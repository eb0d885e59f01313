package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app's shared executors: one serial thread for file-system work (so writes to a file keep
 * their order), a pool sized to the processors for computation, and the main thread.
 */
object ExecutorPool {
    val fsExecutor: Executor = Executors.newSingleThreadExecutor(namedThreadFactory("fs"))

    val cpuExecutor: Executor = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors().coerceAtLeast(2),
        namedThreadFactory("cpu")
    )

    val uiExecutor: Executor = UiThreadExecutor

    private fun namedThreadFactory(name: String): ThreadFactory {
        val counter = AtomicInteger()
        return ThreadFactory { runnable ->
            Thread(runnable, "ExecutorPool-$name-${counter.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
