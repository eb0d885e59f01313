package fi.selbenix.common

import kotlinx.coroutines.asCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine contexts over the executors of [ExecutorPool].
 */
object CoroutineContexts {
    val fs: CoroutineContext = ExecutorPool.fsExecutor.asCoroutineDispatcher()

    val cpu: CoroutineContext = ExecutorPool.cpuExecutor.asCoroutineDispatcher()
}
