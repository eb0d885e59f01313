package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * A read-only view of a BehaviorSubject: subscribers get the latest item and the later ones, and
 * [value] reads the latest item without subscribing. Only the subject's owner can emit.
 */
class CurrentValueObservable<T>(private val subject: BehaviorSubject<T>) : Observable<T>() {
    /**
     * The latest item, or null before the first one (and after the subject terminates).
     */
    val value: T?
        get() = subject.value

    override fun subscribeActual(observer: Observer<in T>) {
        subject.subscribe(observer)
    }
}
