package fi.selbenix.common.reducerstore

import android.os.Handler
import android.os.Looper
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Holds a value that only [reducer] changes, one action at a time, on the thread of [uiLooper].
 * Actions sent from another thread are posted there. The effects a reduction returns are started
 * after the new value is published, and the actions they deliver are sent back to the store;
 * actions sent while a reduction runs are queued and reduced in order after it.
 */
class ReducerStore<Value, Action>(
    initialState: Value,
    private val reducer: Reducer<Value, Action>,
    uiLooper: Looper,
) {
    private val handler = Handler(uiLooper)
    private val subject = PublishSubject.create<Value>()
    private val pendingActions = ArrayDeque<Action>()
    private var isReducing = false

    var currentValue: Value = initialState
        private set

    /** Emits the value after each reduction. */
    val valueObservable: Observable<Value> = subject.hide()

    fun send(action: Action) {
        if (Looper.myLooper() != handler.looper) {
            handler.post { send(action) }
            return
        }
        pendingActions.addLast(action)
        if (isReducing) {
            return
        }
        isReducing = true
        try {
            while (pendingActions.isNotEmpty()) {
                val next = pendingActions.removeFirst()
                val (newValue, effects) = reducer.run(currentValue, next)
                currentValue = newValue
                subject.onNext(newValue)
                effects.forEach { effect -> effect.run { send(it) } }
            }
        } finally {
            isReducing = false
        }
    }
}
