package fi.selbenix.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Tells [callbacks] when the app as a whole (any of its activities) comes to the foreground or
 * goes to the background. Create it on the main thread.
 */
class ApplicationLifecycle(private val callbacks: Callbacks) {

    interface Callbacks {
        fun onAppToForeground()
        fun onAppToBackground()
    }

    /** True until the first activity starts, and again after the last one stops. */
    var appInBackground: Boolean = true
        private set

    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            appInBackground = false
            callbacks.onAppToForeground()
        }

        override fun onStop(owner: LifecycleOwner) {
            appInBackground = true
            callbacks.onAppToBackground()
        }
    }

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }
}
