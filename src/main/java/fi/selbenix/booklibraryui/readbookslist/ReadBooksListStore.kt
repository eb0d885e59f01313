/*
 * Keeps the set of read books by merging a server list with locally queued edits. The server list
 * is loaded from disk at construction. setCompleted turns changes into ACTIVE or REMOVED edits and
 * refreshes. A refresh merges all stored edits, recomputes the local list, emits on didChange if
 * the list differs, and then sends the edits to the network. On success, the server list is saved,
 * the sent edits are dropped, and the list is recomputed. isCompleted answers synchronously from
 * completedBooks.
 */
package fi.selbenix.booklibraryui.readbookslist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.readinglist.sync.IdentifiedReadingListEdit
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEdit
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServerDiskStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServiceKt.mergeReadingListEdits
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject

class ReadBooksListStore(
    private val networking: ReadingListSyncNetworking,
    private val serverDiskStore: ReadingListSyncServerDiskStore,
    private val eventStore: ReadingListEventStore,
) {

    /**
     * Holds the last merged result, or null before the first merge; because it starts as null, the
     * first computation always counts as a change.
     */
    private var localReadBooksList: ReadingList? = null
    /**
     * Holds the base list for every merge, coming from disk or from the last successful network
     * update.
     */
    internal var serverReadBooksList: ReadingList? = null
        private set

    fun refresh(): Unit = refresh(null)

    private fun refresh(newEdits: List<IdentifiedReadingListEdit>?) {
        // performRefresh runs through localBookCompletionsLoaded, whose value is set only at the
        // end of computeLocalReadBooksListAndNotify.
        localBookCompletionsLoaded.get { performRefresh(newEdits) }
    }

    private val didChangeSubject = PublishSubject.create<Unit>()
    private val disposeBag = CompositeDisposable()

    /**
     * Passes the new edits, or null for a plain refresh, to the event store and gets back every
     * stored edit.
     */
    private fun performRefresh(newEdits: List<IdentifiedReadingListEdit>?) =
        eventStore.allEdits(newEdits)
            .subscribe { allEdits ->
                computeLocalReadBooksListAndNotify(serverReadBooksList, allEdits)
                // All stored edits are sent, not only the new ones, and only after the local list
                // already reflects them.
                performNetworkingUpdate(allEdits)
            }
            .disposeIn(disposeBag)

    /**
     * Re-reads all stored edits and merges them onto validBooks; this is used after the disk load
     * and after a successful network update.
     */
    private fun computeLocalReadBooksListAndNotify(validBooks: ReadingList?) {
        eventStore.allEdits(null)
            .subscribe { allEdits -> computeLocalReadBooksListAndNotify(validBooks, allEdits) }
            .disposeIn(disposeBag)
    }

    /**
     * On error, the sent edits are not removed from the event store and the server list stays
     * unchanged.
     */
    private fun performNetworkingUpdate(edits: List<IdentifiedReadingListEdit>) {
        networking.update(edits)
            .subscribeBy(
                onSuccess = {
                    Log.debug { "Read books list updated" }
                    serverReadBooksList = it.readingList
                    serverDiskStore.save(it.readingList)
                    eventStore.removeEdits(edits)
                    computeLocalReadBooksListAndNotify(it.readingList)
                },
                onError = {
                    Log.warn("Could not update read books list: $it")
                })
            .disposeIn(disposeBag)
    }

    private fun computeLocalReadBooksListAndNotify(
        validBooks: ReadingList?,
        allEdits: List<IdentifiedReadingListEdit>?,
    ) {
        val newMergedItems = mergeReadingListEdits(allEdits, validBooks)
        val newReadingList = ReadingList(newMergedItems)
        // The comparison uses guid order, so [A, B] against [B, A] still counts as a change.
        val hasChanged = newMergedItems.map { it.guid } != localReadBooksList?.bookGuids
        localReadBooksList = newReadingList
        // completedBooks is rebuilt with every merged guid mapped to true, which discards false
        // entries that setCompleted left behind.
        completedBooks = newReadingList.bookGuids.associateWith { true }.toMutableMap()
        localBookCompletionsLoaded.set(true)
        if (hasChanged) {
            didChangeSubject.onNext(Unit)
        }
    }

    fun clear() {
        // Pending disk, event-store and network subscriptions are cancelled first, so they cannot
        // write state back after the reset; didChange does not emit.
        disposeBag.clear()
        serverDiskStore.save(ReadingList(emptyList()))
        eventStore.clear()
        serverReadBooksList = null
        localReadBooksList = null
        completedBooks.clear()
    }

    val didChange: Observable<Unit>
        get() = didChangeSubject

    /**
     * Unknown guids report false.
     */
    fun isCompleted(guid: Guid) = completedBooks[guid] ?: false

    private var completedBooks: MutableMap<Guid, Boolean> = mutableMapOf()

    private val localBookCompletionsLoaded = ProviderSingleWrapper<Boolean>()

    init {
        // This subscription is not added to disposeBag.
        serverDiskStore.read().subscribeBy(onSuccess = { bookCompletions ->
            serverReadBooksList = bookCompletions.value
            computeLocalReadBooksListAndNotify(serverReadBooksList)
        })
    }

    fun setCompleted(guids: Collection<Guid>, completed: Boolean) {
        // The old state comes from the merged list, not from completedBooks. For example, with old
        // [A, B], setCompleted([C], true) yields one ACTIVE edit for C, and setCompleted([A],
        // false) yields one REMOVED edit for A.
        val oldCompletedGuids = localReadBooksList?.bookGuids?.toList() ?: emptyList()
        guids.forEach { completedBooks[it] = completed }
        val newCompletedBooks = completedBooks.filter { it.value }.map { it.key }
        val newlyCompletedGuids = (newCompletedBooks - oldCompletedGuids)
        val newlyCompletedEdits = newlyCompletedGuids
            .map { guid -> ReadingListEdit(guid, ReadingListEdit.NewState.ACTIVE) }
        val newlyNotCompletedEdits = (oldCompletedGuids - newCompletedBooks)
            .map { guid -> ReadingListEdit(guid, ReadingListEdit.NewState.REMOVED) }
        val edits = newlyCompletedEdits + newlyNotCompletedEdits
        // A refresh runs even when the edit list is empty.
        refresh(edits.map { IdentifiedReadingListEdit(it) })
    }
}
