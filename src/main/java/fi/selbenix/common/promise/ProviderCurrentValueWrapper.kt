package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Implements a value provider for a value which occurs once and the last value should be
 * available for new subscribers. If needed, updates can be sent to change the current
 * value in the observable.
 */
public class ProviderCurrentValueWrapper<T : Any> {
    private val subject: BehaviorSubject<T> = BehaviorSubject.create()
    public val observable: CurrentValueObservable<T> = CurrentValueObservable(subject)

    /**
     * Completes with the current value, or waits for the first update. The subject is never
     * completed here, so this does not fail for lack of items.
     */
    public val single: Single<T>
        get() = observable
            .take(1)
            .singleOrError()

    public val value: T?
        get() = observable.value

    public fun last(block: (T) -> Unit) {
        value?.let {
            block(it)
        } ?: run {
            single
                .subscribeBy { block(it) }
        }
    }

    /**
     * Sets a new value for this provider. If a value already existed it will be replaced.
     */
    public fun update(value: T) {
        subject.onNext(value)
    }

    /**
     * Suspends until a value exists. If update is never called, the coroutine never resumes.
     */
    public suspend fun value(): T =
        suspendCoroutine { continuation -> last { continuation.resume(it) } }
}
