package fi.selbenix.common.rx

import fi.selbenix.rxjava.Completable
import fi.selbenix.rxjava.Flowable
import fi.selbenix.rxjava.Maybe
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.exceptions.OnErrorNotImplementedException
import fi.selbenix.rxjava.plugins.RxJavaPlugins

/**
 * An error nobody handles goes to RxJavaPlugins, the same place as with a plain subscribe().
 */
private val onErrorStub: (Throwable) -> Unit = { RxJavaPlugins.onError(OnErrorNotImplementedException(it)) }
private val onCompleteStub: () -> Unit = {}
private val onItemStub: (Any?) -> Unit = {}

/**
 * Subscribes with named callbacks. A trailing lambda is the onNext callback.
 */
fun <T> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = onItemStub,
): Disposable = subscribe(onNext, onError, onComplete)

fun <T> Flowable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = onItemStub,
): Disposable = subscribe(onNext, onError, onComplete)

/**
 * Subscribes with named callbacks. A trailing lambda is the onSuccess callback.
 */
fun <T> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onSuccess: (T) -> Unit = onItemStub,
): Disposable = subscribe(onSuccess, onError)

fun <T> Maybe<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onSuccess: (T) -> Unit = onItemStub,
): Disposable = subscribe(onSuccess, onError, onComplete)

fun Completable.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
): Disposable = subscribe(onComplete, onError)

/**
 * Adds the subscription to [disposeBag], so it is disposed together with the bag. Returns the
 * subscription itself.
 */
fun <D : Disposable> D.disposeIn(disposeBag: CompositeDisposable): D {
    disposeBag.add(this)
    return this
}

/**
 * States that the subscription is meant to live until its source terminates.
 */
@Suppress("unused")
fun Disposable.ignoreDisposable() {
}
