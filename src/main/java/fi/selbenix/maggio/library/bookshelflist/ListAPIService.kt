package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * One list of the list service (e.g. the saved articles): its items, newest answer first from the
 * cache, then from the service; adding and removing items. [pageSize] is how many items a page
 * of the list shows.
 */
class ListAPIService(
    private val listId: String,
    val pageSize: Int,
    private val networking: ListAPINetworking,
    private val parser: ListAPIParser,
    private val cache: ListAPICache,
    private val disposeBag: CompositeDisposable,
) {
    private val itemsSubject = BehaviorSubject.create<List<ListAPIItem>>()

    init {
        cache.read()?.let { raw ->
            runCatching { parser.parse(raw) }.getOrNull()?.let { itemsSubject.onNext(it.mapToItem(listId)) }
        }
    }

    /** The list's items: the cached ones at once (if any), then each update. */
    val items: Observable<List<ListAPIItem>>
        get() = itemsSubject

    val currentItems: List<ListAPIItem>
        get() = itemsSubject.value.orEmpty()

    /** Fetches the list from the service. */
    fun update(): Single<List<ListAPIItem>> {
        val request = try {
            networking.makeGetAllRequest()
        } catch (e: Exception) {
            return Single.error(e)
        }
        return networking.getAll(request).map { container ->
            cache.write(container.raw)
            container.data.mapToItem(listId).also { itemsSubject.onNext(it) }
        }
    }

    /** Adds the item; the list shows it at once and is fetched again afterwards. */
    fun add(itemId: String, body: String? = null): Single<Unit> {
        val operation = Operation.Add(listId, itemId, body)
        val request = try {
            networking.makeAddRequest(operation)
        } catch (e: Exception) {
            return Single.error(e)
        }
        if (currentItems.none { it.id == itemId }) {
            itemsSubject.onNext(currentItems + ListAPIItem(itemId))
        }
        return networking.add(operation, request).doAfterTerminate { refresh() }
    }

    /** Removes the item; the list drops it at once and is fetched again afterwards. */
    fun delete(itemId: String): Single<Unit> {
        val operation = Operation.Delete(listId, itemId)
        val request = try {
            networking.makeDeleteRequest(operation)
        } catch (e: Exception) {
            return Single.error(e)
        }
        itemsSubject.onNext(currentItems.filter { it.id != itemId })
        return networking.delete(operation, request).doAfterTerminate { refresh() }
    }

    /** Forgets the list (on log out). */
    fun clear() {
        cache.clear()
        itemsSubject.onNext(emptyList())
    }

    private fun refresh() {
        update().subscribeBy(onError = { Log.warn("List update failed: $it") }).disposeIn(disposeBag)
    }
}
