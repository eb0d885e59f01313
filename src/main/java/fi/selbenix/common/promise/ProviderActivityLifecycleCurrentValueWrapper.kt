package fi.selbenix.common.promise

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Helper class for keeping a value updated based on provided state of the provider activity.
 * The value is not provided while the provider activity is stopped,
 * and it is reset when the provider activity is destroyed.
 */
public class ProviderActivityLifecycleCurrentValueWrapper<T : Any> {
    private val subject: BehaviorSubject<Optional<T>> = BehaviorSubject.create()
    private var activity: Activity? = null
    private var isActivityStopped = false
    private var lifecycleObserver: LifecycleObserver? = null

    public val observable: CurrentValueObservable<Optional<T>>
        get() = CurrentValueObservable(subject)

    /**
     * Yields the current or next emission. After a reset the current item is an empty Optional, so
     * the !! makes this Single fail.
     */
    public val single: Single<T>
        get() = observable
            .take(1)
            .singleOrError()
            .map { it.value!! }

    public val value: T?
        get() {
            // A stopped activity's value is not handed out
            if (isActivityStopped) {
                return null
            }
            return observable.value?.value
        }

    /**
     * While the activity is stopped, value is null but single still yields the stored item. Any
     * error, including the one after a reset, calls block with null.
     */
    public fun last(block: (T?) -> Unit) {
        value?.let {
            block(it)
        } ?: run {
            single
                .subscribeBy(
                    onSuccess = { block(it) },
                    onError = { block(null) },
                )
        }
    }

    /**
     * Sets a new value for this provider with context of the provided [activity].
     * The activity is valid only for the duration of activity started state.
     */
    public fun update(activity: ComponentActivity, value: T) {
        this.activity = activity
        subject.onNext(Optional(value))

        lifecycleObserver?.let { activity.lifecycle.removeObserver(it) }
        val newLifecycleObserver = observer()
        activity.lifecycle.addObserver(newLifecycleObserver)
        lifecycleObserver = newLifecycleObserver
    }

    private fun reset() {
        // Emits an empty Optional instead of completing, so subscribers stay attached and later
        // updates still reach them.
        subject.onNext(Optional(null))
        isActivityStopped = false
        activity = null
    }

    private fun observer() = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            owner.lifecycle.removeObserver(this)
            // Observers from earlier activities can still receive events. Only events from the
            // activity passed to the latest update change state.
            if (owner == activity) {
                reset()
            }
        }

        override fun onStart(owner: LifecycleOwner) {
            if (owner == activity) {
                isActivityStopped = false
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            if (owner == activity) {
                isActivityStopped = true
            }
        }
    }
}
