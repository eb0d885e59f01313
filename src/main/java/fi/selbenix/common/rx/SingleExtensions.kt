package fi.selbenix.common.rx

import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * Runs [block] with the value once this Single succeeds. The source is subscribed at once, like a
 * promise callback, and the returned Single gives the same value (or error) after [block] has run.
 * A failure is not reported anywhere unless the returned Single is subscribed.
 */
fun <T> Single<T>.success(block: (T) -> Unit): Single<T> {
    val result = doOnSuccess { block(it) }.cache()
    result.subscribe({}, {}).ignoreDisposable()
    return result
}

/**
 * The same as [Single.success], written as success(single) { ... }.
 */
@JvmName("successOf")
fun <T> success(single: Single<T>, block: (T) -> Unit): Single<T> = single.success(block)

/**
 * Runs [block] once this Single terminates, with either the value or the error. The source is
 * subscribed at once and the returned Single gives the same result.
 */
fun <T> Single<T>.always(block: (T?, Throwable?) -> Unit): Single<T> {
    val result = doOnEvent { value, error -> block(value, error) }.cache()
    result.subscribe({}, {}).ignoreDisposable()
    return result
}

/**
 * True once the subject has succeeded or failed. Either can happen only once.
 */
val SingleSubject<*>.isCompleted: Boolean
    @JvmName("isCompletedProperty")
    get() = hasValue() || hasThrowable()

fun SingleSubject<*>.isCompleted(): Boolean = hasValue() || hasThrowable()

/**
 * Emits only while the subscriber is still there.
 */
fun <T> SingleEmitter<T>.onSuccessIfNotDisposed(value: T) {
    if (!isDisposed) {
        onSuccess(value)
    }
}

/**
 * Unlike onError, an error after the subscriber has gone is dropped instead of being sent to
 * RxJavaPlugins as undeliverable.
 */
fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isDisposed) {
        onError(error)
    }
}
