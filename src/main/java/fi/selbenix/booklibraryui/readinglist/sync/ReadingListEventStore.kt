/*
 * Keeps an in-memory list of identified reading list edits mirrored to a JSON file. The
 * constructor starts an asynchronous load on the subscribe executor and delivers the parsed list
 * on the notify executor. It then stores that list in events and sets cachedEventsLoaded. Every
 * public operation, and save itself, does its work inside a cachedEventsLoaded.get callback. Each
 * change replaces events and queues a full rewrite of the file on the background executor.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.selbenix.common.Helpers
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.Date
import java.util.concurrent.Executor

/**
 * Persists reading list edits to a file on disk
 */
class ReadingListEventStore(
        private val eventsFile: File,
        gson: Gson,
        subscribeExecutor: Executor,
        notifyExecutor: Executor) {
    private val backgroundExecutor: Executor = subscribeExecutor
    private val mainExecutor: Executor = notifyExecutor
    /**
     * Dates in the file go through the same sync date serializer and deserializer pair that the
     * networking class registers.
     */
    private val gson: Gson = gson.newBuilder()
            .registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
            .registerTypeAdapter(Date::class.java, ReadingListSyncDateDeserializerFactory.create())
            .create()

    private val cachedEventsLoaded = ProviderSingleWrapper<Boolean>()
    /**
     * Replaced as a whole on every change, never mutated in place, and empty until the initial
     * read delivers.
     */
    private var events : List<IdentifiedReadingListEdit> = listOf()

    init {
        read().subscribeBy(onSuccess = {
            events = it
            cachedEventsLoaded.set(true)
        })
    }

    /**
     * Merge in new edits to the store
     *
     * @param newEdits New edits to be added.
     * @return Single<List<IdentifiedReadingListEdit>> emitting full list of edits.
     */
    fun allEdits(newEdits: List<IdentifiedReadingListEdit>?): Single<List<IdentifiedReadingListEdit>> {
        val subject = SingleSubject.create<List<IdentifiedReadingListEdit>>()
        cachedEventsLoaded.get { _ ->
            // The merge algorithm used here is "newest wins"
            val merged = if (newEdits != null) {
                (events + newEdits).asReversed().distinctBy { it.edit.contentGuid }
                    .also {
                        events = it
                        save(it)
                    }
            } else {
                // A null argument only reads the current list, without saving.
                events
            }

            subject.onSuccess(merged)
        }
        return subject
    }

    /**
     * Delete all edits in the store.
     */
    fun clear() {
        cachedEventsLoaded.get { _ ->
            events = listOf()
            save(listOf())
        }
    }

    /**
     * Remove a set of edits from the store.
     *
     * @param removingEdits Edits to be removed.
     */
    fun removeEdits(removingEdits: List<IdentifiedReadingListEdit>) {
        cachedEventsLoaded.get { _ ->
            val removed = events.filter { it !in removingEdits }
            events = removed

            save(removed)
        }
    }

    private fun read(): Single<List<IdentifiedReadingListEdit>> {
        val subject = SingleSubject.create<List<IdentifiedReadingListEdit>>()
        backgroundExecutor.execute {
            val edits = try {
                // A missing, unreadable or malformed file yields null here and therefore an empty
                // list.
                gson.fromJson(Helpers.loadStringFromDisk(eventsFile), IdentifiedReadingListEdits::class.java)
            } catch (e: Exception) { null }

            mainExecutor.execute { subject.onSuccess(edits?.edits ?: listOf()) }
        }

        return subject
    }

    private fun save(events: List<IdentifiedReadingListEdit>) {
        cachedEventsLoaded.get { _ ->
            backgroundExecutor.execute {
                val eventsJSON = gson.toJson(IdentifiedReadingListEdits(events))
                Helpers.saveStringToDisk(eventsFile, eventsJSON)
            }
        }
    }
}
