/*
 * Builds the library's entry list from epub guids, audiobook guids and downloaded edition ids,
 * waiting via Single.zip until all three sources have produced. The collected ids go to
 * localItemStore.load, whose own Single is unwrapped by flatMap, and each resulting LocalItem
 * becomes a BookLibraryEntry sharing one delegate. Editions contribute an empty list whenever
 * their context, init token or completed init is absent.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.books.Library
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import java.util.UUID

class BookLibraryLoader(
    private val epubLibrary: Library,
    private val audiobookLibrary: AudiobookLibrary,
    private val editionsBooksContext: EditionsBooksContext?,
    private val localItemStore: LocalItemStore,
    private val entryDelegate: BookLibraryEntry.Delegate
) {
    fun load(): Single<List<BookLibraryEntry>> {
        return Single.zip(loadEpubs(), loadAudiobooks(), loadEditions()) { epubGuids, audiobookGuids, editionsIds ->
            localItemStore.load(epubGuids, audiobookGuids, editionsIds)
        }.flatMap {
            it
        }.map {
            loadEntries(it)
        }
    }

    private fun loadEpubs(): Single<Collection<Guid>> {
        return Single.create { emitter ->
            epubLibrary.addListener {
                val guids = epubLibrary.books.map {
                    it.guid
                }
                emitter.onSuccess(guids)
            }
            epubLibrary.startLoadingBooksFromDisk()
        }
    }

    private fun loadAudiobooks(): Single<Collection<Guid>> {
        // Loading starts when load() builds the zip, not when the returned Single is subscribed.
        audiobookLibrary.startLoadingAudiobooksFromDisk()
        return audiobookLibrary.audiobookLoadingCompleted.map {
            audiobookLibrary.audiobooks.keys
        }
    }

    private fun loadEditions(): Single<Collection<UUID>> {
        return Single.create { emitter ->
            val editions = editionsBooksContext
                ?: run {
                    emitter.onSuccess(emptyList())
                    return@create
                }
            val initCompleted = editions.initToken?.initCompleted
                ?: run {
                    emitter.onSuccess(emptyList())
                    return@create
                }
            // Registering the init subscription with the emitter means disposing the Single also
            // cancels it.
            emitter.setDisposable(initCompleted.subscribeBy { initCompletion ->
                if (initCompletion == EditionsInitToken.InitCompletion.COMPLETED) {
                    // Refresh the feed before reading the downloaded editions
                    editions.editions.updateFeed {
                        val editionIds = editions.editions.downloadedEditionsProvider.downloadedEditions().map {
                            it.id
                        }
                        emitter.onSuccess(editionIds)
                    }
                } else {
                    emitter.onSuccess(emptyList())
                }
            })
        }
    }

    private fun loadEntries(items: List<LocalItem>): List<BookLibraryEntry> {
        return items.map { localItem ->
            BookLibraryEntry(entryDelegate, localItem.guid, localItem.editionsId, localItem.secondaryGuid, localItem.kind)
        }
    }
}
