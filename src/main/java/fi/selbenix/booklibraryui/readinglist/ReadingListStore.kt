package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost

/** Told when the reading list changes; [fromStore] is true when the store itself changed it. */
fun interface ReadingListDidUpdateListener {
    fun onUpdate(new: ReadingList, old: ReadingList?, fromStore: Boolean)
}

/** Where the reading list ("my list") is kept: on the host, or synced with a server. */
interface ReadingListStore {
    val readingListHost: ReadingListHost

    val readingList: ReadingList?

    fun clear()

    fun addListener(listener: ReadingListDidUpdateListener)

    fun removeListener(listener: ReadingListDidUpdateListener)

    /** Makes [readingList] the list; [previous] is the list it replaces. */
    fun update(readingList: ReadingList, previous: ReadingList?)

    fun refresh()
}

/** A store that is the host's own list, without sync. */
class ReadingListHostStore(override val readingListHost: ReadingListHost) : ReadingListStore {
    private val listeners = LinkedHashSet<ReadingListDidUpdateListener>()

    override val readingList: ReadingList?
        get() = readingListHost.readingList()

    override fun clear() {
        val old = readingList ?: return
        update(ReadingList(emptyList()), old)
    }

    override fun addListener(listener: ReadingListDidUpdateListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: ReadingListDidUpdateListener) {
        listeners.remove(listener)
    }

    override fun update(readingList: ReadingList, previous: ReadingList?) {
        readingListHost.onDidUpdateReadingList(readingList, previous)
        listeners.toList().forEach { it.onUpdate(readingList, previous, true) }
    }

    override fun refresh() {
        val current = readingList ?: return
        listeners.toList().forEach { it.onUpdate(current, current, false) }
    }
}
