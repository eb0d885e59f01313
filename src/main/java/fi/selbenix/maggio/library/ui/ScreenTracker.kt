package fi.selbenix.maggio.library.ui

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its listeners (e.g. the analytics screen id coordinator) which screen the user now sees.
 */
class ScreenTracker {
    fun interface Listener {
        fun currentScreenChanged(screenName: String)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    var currentScreen: String? = null
        private set

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun currentScreenChanged(screenName: String) {
        currentScreen = screenName
        listeners.forEach { it.currentScreenChanged(screenName) }
    }
}

/**
 * The app's one screen tracker for code that is not handed one (LibraryApplication gives the same
 * instance to StaticProvider).
 */
object ScreenTrackerHolder {
    @JvmStatic
    var screenTracker: ScreenTracker = ScreenTracker()
}
