package fi.selbenix.maggio.library

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Tells its observers each time the news feeds have been updated.
 */
class NewsFeedsUpdatedNotifier {
    private val subject = PublishSubject.create<Unit>()

    val feedsUpdatedObservable: Observable<Unit>
        get() = subject

    fun feedsUpdated() = subject.onNext(Unit)
}
