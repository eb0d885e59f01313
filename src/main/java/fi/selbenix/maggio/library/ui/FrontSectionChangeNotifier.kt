package fi.selbenix.maggio.library.ui

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells the front section pages (the news tabs) which page of the library is now selected, so
 * each can start or stop its updates and analytics.
 */
class FrontSectionChangeNotifier {
    interface FrontSectionChangeNotifierListener {
        fun onPageSelected(position: Int)
    }

    private val listeners = CopyOnWriteArrayList<FrontSectionChangeNotifierListener>()

    /**
     * The selected page, or -1 before any page has been selected.
     */
    var currentPage: Int = -1
        private set

    fun addListener(listener: FrontSectionChangeNotifierListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        listeners.remove(listener)
    }

    fun pageSelected(position: Int) {
        currentPage = position
        listeners.forEach { it.onPageSelected(position) }
    }
}

/**
 * Hands out the app's notifier to code that is not given one. LibraryApplication builds the
 * notifier for StaticProvider and sets the same one here.
 */
object FrontSectionChangeNotifierHolder {
    @JvmStatic
    var frontSectionChangeNotifier: FrontSectionChangeNotifier = FrontSectionChangeNotifier()
}
