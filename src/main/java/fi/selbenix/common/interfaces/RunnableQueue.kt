package fi.selbenix.common.interfaces

/**
 * A serial queue: runnables run one at a time, in the order they are due.
 */
interface RunnableQueue {
    fun post(runnable: Runnable)

    fun postDelayed(delayMillis: Long, runnable: Runnable)
}
