package fi.selbenix.maggio.library.ui

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Counts the remote data updates in progress (news feeds, issues) and tells its listeners when
 * updating starts and ends, so the library screen can show one refresh spinner for all of them.
 */
class RemoteDataUpdateCoordinator {
    interface Listener {
        fun onRemoteDataUpdatingChanged(isUpdating: Boolean)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private var runningUpdates = 0

    val isUpdating: Boolean
        @Synchronized get() = runningUpdates > 0

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
        listener.onRemoteDataUpdatingChanged(isUpdating)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun onStartedUpdatingData() {
        val changed = synchronized(this) {
            runningUpdates++
            runningUpdates == 1
        }
        if (changed) {
            notifyListeners(true)
        }
    }

    /**
     * An end without a matching start is ignored.
     */
    fun onFinishedUpdatingData() {
        val changed = synchronized(this) {
            if (runningUpdates == 0) {
                return
            }
            runningUpdates--
            runningUpdates == 0
        }
        if (changed) {
            notifyListeners(false)
        }
    }

    private fun notifyListeners(isUpdating: Boolean) {
        listeners.forEach { it.onRemoteDataUpdatingChanged(isUpdating) }
    }
}
