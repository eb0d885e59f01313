package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServiceKt.mergeReadingListEdits
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.ReadingListDidUpdateListener
import fi.selbenix.booklibraryui.readinglist.ReadingListStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject

/** A reading list store that syncs its edits with the server.
 * This thing:
 *  - Stores the server's view of the reading list, and keeps it in sync with the server (every actual edit)
 *  - Keeps an event queue of locally applied edits
 *  - Tells whomever is listening when the local reading list changes
 */
class ReadingListSyncService constructor(
    private val networking: ReadingListSyncNetworking,
    private val serverDiskStore: ReadingListSyncServerDiskStore,
    private val eventStore: ReadingListEventStore,
    override val readingListHost: ReadingListHost,
) : ReadingListStore {

    private var localReadingList: ReadingList? = null
    private var serverReadingList: ReadingList? = null

    private val listeners = mutableSetOf<ReadingListDidUpdateListener>()

    private val localReadingListLoaded = ProviderSingleWrapper<Boolean>()

    private val didPerformNetworkUpdateSubject = PublishSubject.create<List<Guid>>()
    val didPerformNetworkUpdate: Observable<List<Guid>> = didPerformNetworkUpdateSubject

    override val readingList: ReadingList?
        get() = localReadingList
    
    private val disposeBag = CompositeDisposable()

    init {
        serverDiskStore.read().subscribeBy(onSuccess = {
            serverReadingList = it.value
            computeLocalReadingListAndNotify(it.value)
        })
    }

    override fun clear()  {
        // clear() keeps the bag usable. It cancels in-flight requests so their replies cannot
        // write the server list back afterwards.
        disposeBag.clear()
        serverDiskStore.save(ReadingList(listOf()))
        eventStore.clear()
        serverReadingList = null
        localReadingList = null
    }

    /** Adds a listener. The listener will be reference held and must remove itself when it's not interested anymore */
    override fun addListener(listener: ReadingListDidUpdateListener) {
        listeners.add(listener)
    }

    /** Removes a listener if added previously. It's safe to call this method if not added */
    override fun removeListener(listener: ReadingListDidUpdateListener) {
        listeners.remove(listener)
    }

    /** Update using old and new list; the differences are recorded as edits. Should be used when user manipulates the list */
    override fun update(readingList: ReadingList, previous: ReadingList?) {
        val old = previous ?: ReadingList(emptyList())
        // Example: new [a, b] and old [b, c] give a as ACTIVE and c as REMOVED. A null previous
        // makes every guid ACTIVE.
        val added = readingList.bookGuids.minus(old.bookGuids).map { ReadingListEdit(it, ReadingListEdit.NewState.ACTIVE) }
        val removed = old.bookGuids.minus(readingList.bookGuids).map { ReadingListEdit(it, ReadingListEdit.NewState.REMOVED) }
        val edits = (added + removed).map { IdentifiedReadingListEdit(it) }
        refresh(edits)
    }

    /** Refresh data from the pending edits and send them to networking */
    override fun refresh() {
        refresh(null)
    }

    /** Local refresh with an extra event which will be added to already pending ones */
    private fun refresh(edits: List<IdentifiedReadingListEdit>?) {
        // Waits until the first local list has been computed from the disk copy, so edits made
        // before then are applied on top of the stored server list.
        localReadingListLoaded.get {
            performRefresh(edits)
        }
    }

    private fun computeLocalReadingListAndNotify(second: ReadingList?) {
        eventStore.allEdits(null).subscribe { localEdits ->
            computeLocalReadingListAndNotify(second, localEdits)
        }.disposeIn(disposeBag)
    }

    private fun computeLocalReadingListAndNotify(server: ReadingList?, edits: List<IdentifiedReadingListEdit>?) {
        val merged = mergeReadingListEdits(edits, server)
        val new = ReadingList(merged)
        // A null local list never equals the merged list, so the first computation always
        // notifies.
        val shouldNotify = merged.map { it.guid } != localReadingList?.bookGuids
        val old = localReadingList
        localReadingList = new
        localReadingListLoaded.set(true)
        if (shouldNotify) {
            notifyListeners(new, old)
        }
    }

    private fun notifyListeners(new: ReadingList, old: ReadingList?) {
        // Using a copy to protect from comodification (can happen if listener access listeners within events)
        val listeners = listeners.toSet()
        listeners.forEach { listener ->
            listener.onUpdate(new, old, true)
        }
    }

    private fun performNetworkingUpdate(localEdits: List<IdentifiedReadingListEdit>) {
        // On failure the edits stay in the event store and are sent again on the next refresh.
        networking.update(localEdits).subscribeBy (
            { Log.warn("Could not update reading list: $it") },
            {
                Log.debug { "Reading list updated" }
                serverReadingList = it.readingList
                serverDiskStore.save(serverReadingList!!)
                // Only the edits sent in this request are dropped. Edits queued meanwhile stay and
                // are merged onto the new server list below.
                eventStore.removeEdits(localEdits)
                computeLocalReadingListAndNotify(serverReadingList)

                // Emits the merged list, which still includes edits not yet acknowledged.
                localReadingList?.bookGuids?.let { didPerformNetworkUpdateSubject.onNext(it) }
            }
        ).disposeIn(disposeBag)
    }

    private fun performRefresh(edits: List<IdentifiedReadingListEdit>?) {
        // Every pending edit is sent, not only the new ones. The local list is recomputed before
        // the request so listeners see the edits at once.
        eventStore.allEdits(edits).subscribe { localEdits ->
            computeLocalReadingListAndNotify(serverReadingList, localEdits)
            performNetworkingUpdate(localEdits)
        }.disposeIn(disposeBag)
    }
}
