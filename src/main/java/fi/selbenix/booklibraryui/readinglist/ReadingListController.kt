/*
 * Keeps the app's reading list in step with a swappable ReadingListStore. The store's change
 * listener is where every update fans out to the updates stream, the store's host and the
 * library's listeners. Edits build a new list from the store's current one and hand both the new
 * and old lists to store.update. Until setReadingListStore is called, edits only log a warning and
 * other calls do nothing.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * The app's reading list: adds and removes books through the store set with [setReadingListStore],
 * and tells the library and [updates] when it changes.
 */
class ReadingListController(private val bookLibrary: BookLibrary) {
    private var readingListStore: ReadingListStore? = null
    /**
     * A BehaviorSubject replays the latest list to new subscribers; it has none until a store with
     * a list is set or a change arrives.
     */
    private val updatesSubject = BehaviorSubject.create<List<Guid>>()

    /** The guids of the list after each change. */
    val updates: Observable<List<Guid>> = updatesSubject

    /**
     * The host is told only when the store is not itself a ReadingListHostStore; the library is
     * always notified last.
     */
    private val storeListener = ReadingListDidUpdateListener { new, old, _ ->
        updatesSubject.onNext(new.bookGuids)
        readingListStore?.readingListHost?.let { host ->
            if (readingListStore !is ReadingListHostStore) host.onDidUpdateReadingList(new, old)
        }
        bookLibrary.notifyListenersOnLibraryUpdated()
    }

    val hasReadingListStore: Boolean
        get() = readingListStore != null

    val readingList: ReadingList?
        get() = readingListStore?.readingList

    val guids: List<Guid>?
        get() = readingList?.bookGuids

    fun setReadingListStore(store: ReadingListStore) {
        // The listener is detached from the old store first, so the old store's changes stop
        // reaching subscribers.
        readingListStore?.removeListener(storeListener)
        readingListStore = store
        store.addListener(storeListener)
        // Subscribers get the new store's current list at once, or nothing when it has no list
        // yet.
        store.readingList?.let { updatesSubject.onNext(it.bookGuids) }
    }

    fun contains(guid: Guid): Boolean = guids?.contains(guid) == true

    fun addToReadingList(guids: Collection<Guid>) {
        val store = readingListStore ?: return Log.warn { "No reading list store" }
        val old = store.readingList ?: ReadingList(emptyList())
        // Only guids not already listed are added, in front of the old list; e.g. old [a, b] with
        // [c, a] gives [c, a, b].
        val toAdd = guids.filterNot { it in old.bookGuids }
        // Nothing new means no update, so listeners are not notified.
        if (toAdd.isEmpty()) return
        store.update(ReadingList(null, toAdd + old.bookGuids), old)
    }

    fun removeFromReadingList(guids: Collection<Guid>) {
        val store = readingListStore ?: return Log.warn { "No reading list store" }
        // Without a current list there is nothing to remove.
        val old = store.readingList ?: return
        if (old.bookGuids.none { it in guids }) return
        store.update(ReadingList(null, old.bookGuids.filterNot { it in guids }), old)
    }

    /** Sends pending edits and reads the server's list. */
    fun refreshRemoteReadingList() {
        readingListStore?.refresh()
    }

    /** Tells listeners the list as it is now. */
    fun refreshLocalReadingList() {
        // With no list, nothing is emitted, but the library is still notified.
        readingList?.let { updatesSubject.onNext(it.bookGuids) }
        bookLibrary.notifyListenersOnLibraryUpdated()
    }

    fun clear() {
        readingListStore?.clear()
        // The empty list is emitted even when no store is set.
        updatesSubject.onNext(emptyList())
    }

    fun emptyListPlaceholder(): ReadingListHost.EmptyListPlaceholderStrings? =
        readingListStore?.readingListHost?.emptyListPlaceholder()

    fun onEmptyListPlaceholderButtonClicked() {
        readingListStore?.readingListHost?.onEmptyListPlaceholderButtonClicked()
    }
}
