/*
 * Stores LocalItem objects as Gson JSON, one file per guid in dataDirectory. save and delete are
 * fire-and-forget: disk work runs on the background scheduler, and the main scheduler only logs
 * the outcome. load reads every file and keeps items whose guid or editionsId matches the given
 * ids. It deletes the files of the other parsed items, and its returned Single does nothing until
 * subscribed.
 */
package fi.selbenix.booklibraryui.library

import com.google.gson.Gson
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

class LocalItemStore(
    private val dataDirectory: File,
    private val gson: Gson,
    mainExecutor: Executor,
    backgroundExecutor: Executor,
) {
    private val mainScheduler = Schedulers.from(mainExecutor)
    private val backgroundScheduler: Scheduler = Schedulers.from(backgroundExecutor)

    /**
     * The Boolean from File.delete is only logged, so a missing file gives false without any other
     * effect.
     */
    fun delete(guid: Guid) {
        Single
            .just(guid)
            .observeOn(backgroundScheduler)
            .map { file(it).delete() }
            .observeOn(mainScheduler)
            .subscribeBy(
                onSuccess = { Log.debug { "Local item '$guid' deleted with success: $it" } },
            )
    }

    /**
     * Because loading prunes the disk, passing three empty collections deletes every parsed item's
     * file and emits an empty list.
     */
    fun load(epubIds: Collection<Guid>, audiobookIds: Collection<Guid>, editionsIds: Collection<UUID>): Single<List<LocalItem>> {
        return Single
            .just(Unit)
            .observeOn(backgroundScheduler)
            .map { loadItems() }
            .map<List<LocalItem>> { filterItems(epubIds, audiobookIds, editionsIds, it) }
            .observeOn(mainScheduler)
    }

    fun save(localItem: LocalItem) {
        Single
            .just(localItem)
            .observeOn(backgroundScheduler)
            .map { saveItem(it) }
            .observeOn(mainScheduler)
            .subscribeBy(
                onSuccess = { Log.debug { "Local item '$localItem' saved with success: $it" } },
            )
    }

    private fun deleteItems(items: List<LocalItem>) {
        for (item in items.map { file(it.guid) }) {
            item.delete()
        }
    }

    /**
     * Each guid maps to exactly one file, so items with the same guid share it.
     */
    private fun file(guid: Guid): File {
        return File(dataDirectory, "$guid.json")
    }

    private fun loadItems(): MutableList<LocalItem> {
        // listFiles gives null for a missing or unreadable directory, which is treated here as no
        // items.
        val files = dataDirectory.listFiles()?.toList() ?: emptyList()

        val items = mutableListOf<LocalItem>()
        for (file in files) {
            // Files that are unreadable or fail to parse are skipped, so filterItems never sees
            // them and they stay on disk.
            val string = Helpers.loadStringFromDisk(file) ?: continue
            val item = runCatching { gson.fromJson(string, LocalItem::class.java) }
                .onFailure { Log.warn(it) }
                .getOrNull()
                ?: continue
            items += item
        }
        return items
    }

    // Deletes the stored files of items matching none of the given ids; returns the kept items.
    private fun filterItems(
        epubIds: Collection<Guid>,
        audiobookIds: Collection<Guid>,
        editionsIds: Collection<UUID>,
        items: MutableList<LocalItem>,
    ): MutableList<LocalItem> {
        val contains = mutableListOf<LocalItem>()
        val doesNotContain = mutableListOf<LocalItem>()
        for (item in items) {
            // An item whose guid is in neither guid collection is still kept if its editionsId is
            // in editionsIds.
            if (epubIds.contains(item.guid) ||
                audiobookIds.contains(item.guid) ||
                editionsIds.contains(item.editionsId)
            ) {
                contains += item
            } else {
                doesNotContain += item
            }
        }
        deleteItems(doesNotContain)
        return contains
    }

    private fun saveItem(item: LocalItem): Boolean {
        return Helpers.saveStringToDisk(file(item.guid), gson.toJson(item))
    }
}
