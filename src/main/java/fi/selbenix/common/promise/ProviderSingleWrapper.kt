package fi.selbenix.common.promise

import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * Provider slot for a value that is set once and then kept forever. Readers can wait for it
 * ([single], [get] with a block, [value]) or read it if it is there ([get]).
 *
 * T may be nullable; a null that was set counts as set. [single] cannot emit null, so it fails
 * with a NullPointerException in that case.
 *
 * Callers use both the property and the getter forms (single/getSingle(), isSet/isSet()), so
 * both are declared.
 */
public class ProviderSingleWrapper<T> {
    private class Box<T>(val value: T)

    private val singleSubject: SingleSubject<Box<T>> = SingleSubject.create()

    @get:JvmName("single")
    public val single: Single<T> = singleSubject.map { it.value }

    public fun getSingle(): Single<T> = single

    @get:JvmName("isSetProperty")
    public val isSet: Boolean
        get() = singleSubject.hasValue()

    public fun isSet(): Boolean = singleSubject.hasValue()

    /**
     * A SingleSubject keeps only its first result: later calls are ignored, so the first value
     * stays.
     */
    public fun set(value: T) {
        singleSubject.onSuccess(Box(value))
    }

    /**
     * The value, or null while it is not set.
     */
    public fun get(): T? = singleSubject.value?.value

    /**
     * Calls [block] with the value once it is set: at once if it already is, else on the thread
     * that sets it.
     */
    public fun get(block: (T) -> Unit) {
        singleSubject.subscribe { box -> block(box.value) }.ignoreDisposable()
    }

    /**
     * Suspends until the value is set.
     */
    public suspend fun value(): T = singleSubject.valueOrThrow().value
}
