/*
 * Passes each step number given to onStepCompleted on to subscribers of steps, which is exposed
 * only as a read-only Observable.
 */
package fi.selbenix.maggio.library

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class AppLaunchLogForwarder {
    private val stepPublisher = PublishSubject.create<Int>()
    val steps: Observable<Int> = stepPublisher

    fun onStepCompleted(step: Int) = stepPublisher.onNext(step)
}
