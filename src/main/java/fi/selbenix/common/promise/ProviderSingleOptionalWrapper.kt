/*
 * Stores one optional value in a SingleSubject: the first set() fixes it, even null, and callbacks
 * or suspending reads wait until then.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * Provider implementation handling explicit value setting state.
 * When value is set, it's stored forever.
 */
public class ProviderSingleOptionalWrapper<T : Any> {
    private val singleSubject: SingleSubject<Optional<T>> = SingleSubject.create()
    public val single: Single<Optional<T>> = singleSubject

    public fun get(block: (T?) -> Unit) {
        singleSubject.subscribe { optional ->
            block(optional.value)
        }.ignoreDisposable()
    }

    /**
     * A stored null looks unset here, so the setter runs again and set() is called once more.
     */
    public fun getOrSet(setterBlock: () -> T?): T? =
        get() ?: setterBlock().also { set(it) }

    public val isSet: Boolean
        get() = singleSubject.hasValue()

    public fun set(value: T?) {
        singleSubject.onSuccess(Optional(value))
    }

    /**
     * hasValue() is checked first so blockingGet never blocks while nothing is set.
     */
    public fun get(): T? = if (singleSubject.hasValue()) singleSubject.blockingGet().value else null

    public suspend fun value(): T? = single.valueOrThrow().value
}
