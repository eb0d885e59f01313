package fi.selbenix.common.rx

import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleObserver
import fi.selbenix.rxjava.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * A Single that runs [block] in this scope when subscribed, and gives its result or exception.
 * Disposing the subscription cancels the coroutine.
 */
fun <T> CoroutineScope.coroutineSingle(block: suspend CoroutineScope.() -> T): Single<T> =
    Single.create { emitter ->
        val job = launch {
            val result = try {
                block()
            } catch (e: CancellationException) {
                emitter.tryOnError(e)
                throw e
            } catch (e: Throwable) {
                emitter.tryOnError(e)
                return@launch
            }
            emitter.onSuccess(result)
        }
        emitter.setCancellable { job.cancel() }
        job.invokeOnCompletion { cause -> if (cause != null) emitter.tryOnError(cause) }
    }

/**
 * The same as [CoroutineScope.coroutineSingle], written as coroutineSingle(scope) { ... }.
 */
@JvmName("coroutineSingleIn")
fun <T> coroutineSingle(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Single<T> =
    scope.coroutineSingle(block)

/**
 * Suspends until the Single succeeds and returns the value, or throws its error. Cancelling the
 * coroutine disposes the subscription.
 */
suspend fun <T> Single<T>.valueOrThrow(): T = suspendCancellableCoroutine { continuation ->
    subscribe(object : SingleObserver<T> {
        override fun onSubscribe(d: Disposable) {
            continuation.invokeOnCancellation { d.dispose() }
        }

        override fun onSuccess(t: T) {
            continuation.resume(t)
        }

        override fun onError(e: Throwable) {
            continuation.resumeWithException(e)
        }
    })
}

/**
 * Like [valueOrThrow], but an error gives null. Cancellation of the caller still throws.
 */
suspend fun <T> Single<T>.valueOrNull(): T? = valueResult().getOrNull()

/**
 * Like [valueOrThrow], but the value or the error comes as a Result. Cancellation of the caller
 * still throws.
 */
suspend fun <T> Single<T>.valueResult(): Result<T> =
    try {
        Result.success(valueOrThrow())
    } catch (e: CancellationException) {
        // Only the caller's own cancellation is rethrown; a Single that failed with a
        // CancellationException is an ordinary failure.
        if (!coroutineContext.isActive) throw e
        Result.failure(e)
    } catch (e: Throwable) {
        Result.failure(e)
    }
