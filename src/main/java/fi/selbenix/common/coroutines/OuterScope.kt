package fi.selbenix.common.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * A coroutine's stack trace starts at its dispatcher, not where it was started. These helpers
 * record the stack of the calling ("outer") code when the coroutine is started, and add it as a
 * suppressed exception to an exception that escapes the block, so a crash report shows both.
 */
internal class OuterScopeStackTrace : Throwable("Coroutine started from here")

private inline fun <T> withOuterStack(outerStack: OuterScopeStackTrace, block: () -> T): T =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if (e.suppressed.none { it is OuterScopeStackTrace }) {
            e.addSuppressed(outerStack)
        }
        throw e
    }

/**
 * Launches [block] in this scope.
 */
@JvmName("launchWithOuterScopeIn")
fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job {
    val outerStack = OuterScopeStackTrace()
    return launch { withOuterStack(outerStack) { block() } }
}

/**
 * Launches [block] in [scope].
 */
fun launchWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launchWithOuterScope(block)

/**
 * Runs [block] in this context and returns its result, like withContext(this).
 */
@JvmName("withOuterScopeContextIn")
suspend fun <T> CoroutineContext.withOuterScopeContext(block: suspend CoroutineScope.() -> T): T {
    val outerStack = OuterScopeStackTrace()
    return withContext(this) { withOuterStack(outerStack) { block() } }
}

/**
 * Runs [block] in [context] and returns its result, like withContext(context).
 */
suspend fun <T> withOuterScopeContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    context.withOuterScopeContext(block)

/**
 * Runs [block] on [executor] and returns its result.
 */
suspend fun <T> withExecutorContext(executor: Executor, block: suspend CoroutineScope.() -> T): T =
    executor.asCoroutineDispatcher().withOuterScopeContext(block)

/**
 * Blocks the calling thread until [block] has run, like runBlocking.
 */
fun <T> runBlockingWithOuterScope(block: suspend CoroutineScope.() -> T): T {
    val outerStack = OuterScopeStackTrace()
    return runBlocking { withOuterStack(outerStack) { block() } }
}
