package fi.selbenix.maggio.library.ui

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the identifier of the tab that the library's front should show, e.g. the tab of the
 * article last read in the swiper, and tells the library screen when it changes.
 */
class FrontTabTracker {
    fun interface Listener {
        fun frontTabChanged(tabId: String)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    var currentTabId: String? = null
        private set

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun frontTabChangedToTab(tabId: String) {
        if (tabId == currentTabId) {
            return
        }
        currentTabId = tabId
        listeners.forEach { it.frontTabChanged(tabId) }
    }

    /**
     * Records the tab the user chose on the library screen without calling the listeners back.
     */
    fun tabShown(tabId: String) {
        currentTabId = tabId
    }
}

object FrontTabTrackerHolder {
    @JvmStatic
    val frontTabTracker: FrontTabTracker = FrontTabTracker()
}
