/*
 * Builds, for each requested library filter, the list of library items that match it. `apply`
 * fetches metadata for the reading-list guids, adds stored playlists and sorts everything by most
 * recent access. It then creates library entries for books and podcast episodes and merges the
 * metadata. Finally it runs `applyFilter` once per filter and zips the results back into
 * filter/list pairs. Most filters are plain list filters wrapped in `Single.just`. The
 * currently-reading filter waits on a position callback, and the downloaded filter can fetch its
 * own metadata instead of filtering the shared list.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.BookProgress
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.fragments.details.isBookTypeAvailable
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.allGuids
import fi.selbenix.booklibraryui.library.audioGuid
import fi.selbenix.booklibraryui.library.textGuid
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.isAnyCompleted
import fi.selbenix.booklibraryui.library.isAnythingFullyDownloaded
import fi.selbenix.booklibraryui.library.upcomingPublicationDate
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.unsafeCast
import fi.selbenix.rxjava.Single

public class LibraryFilterController(
    private val readingListController: ReadingListController,
    private val lastAccessedStore: LastAccessedStore,
    private val readBooksListStore: ReadBooksListStore?,
    private val shouldGiveAllDownloadedBooks: Boolean,
    private val appContentProvider: AppContentProvider,
    private val bookPositions: BookPositions
) {
    public fun apply(
        filters: List<Filter>,
        bookLibrary: BookLibrary,
        playlistsStore: PlaylistStore?
    ): Single<List<Pair<Filter, List<Metadata>>>> {
        // A null guid list from the reading list controller is treated as an empty library, not as
        // an error.
        return Single.just(readingListController.guids ?: emptyList())
            .flatMap {
                appContentProvider.itemMetadata(it)
            }
            .map { list ->
                val playlists = playlistsStore?.allPlaylists() ?: emptyList()

                (list + playlists)
                    .sortedBy { it.title }
                    // Most recently accessed first; playlists without an access date fall back to their change date
                    .sortedByDescending {
                        lastAccessedStore.lastAccessDate(it.guid) ?: (it as? PlaylistResponse)?.changedAt
                    }
            }
            .flatMap { list: List<Metadata> ->
                val bookLibraryEntries: List<BookLibraryEntry> = list.mapNotNull {
                    // Only books and podcast episodes get library entries, and
                    // `getOrCreateLibraryEntry` may create one as a side effect. Playlists and
                    // other kinds never appear in the entry map.
                    if (it is BookMetadata || it is PodcastEpisode) {
                        bookLibrary.getOrCreateLibraryEntry(it)
                    } else {
                        null
                    }
                }
                // Library entries indexed by their guid
                val bookLibraryEntriesMap = bookLibraryEntries.associateBy(BookLibraryEntry::guid)

                // Filters work on this merged list, while the entry map is still keyed by the
                // guids of the unmerged items.
                val mergedMetadataList = mergeMetadataToList(list)
                val singles = filters.map { filter ->
                    applyFilter(filter, mergedMetadataList, bookLibraryEntriesMap, bookLibrary, playlistsStore)
                }

                // Results arrive in the same order as `singles`, which was built from `filters`,
                // so each index maps back to its filter.
                Single.zip(singles) { arr ->
                    arr.mapIndexed { index, any -> filters[index] to any.unsafeCast<List<Metadata>>() }
                }
            }
    }

    private fun applyFilter(
        filter: Filter,
        list: List<Metadata>,
        bookLibraryEntries: Map<Guid, BookLibraryEntry>,
        bookLibrary: BookLibrary,
        playlistsStore: PlaylistStore?
    ): Single<List<Metadata>> {
        when (filter) {
            Filter.ALL -> {
                return Single.just(list)
            }
            Filter.AUDIOBOOKS -> {
                // An item counts only if it is flagged as having an audiobook and that type is
                // also available.
                return Single.just(list.filter { it.hasAudiobook && isBookTypeAvailable(BookType.AUDIOBOOK, it) })
            }
            Filter.EBOOKS -> {
                return Single.just(
                    list.filter {
                        // Either an EPUB or an EDITION counts as an ebook.
                        isBookTypeAvailable(BookType.EPUB, it) ||
                            isBookTypeAvailable(BookType.EDITION, it)
                    }
                )
            }
            Filter.CURRENTLY_READING -> {
                return currentlyReadingBooks(list)
            }
            Filter.COMPLETED -> {
                return Single.just(list.filter {
                    // An item is completed when any one of its guids is marked completed in the
                    // read-books store.
                    isAnyCompleted(readBooksListStore, it.guids())
                })
            }
            Filter.DOWNLOADED -> {
                return if (shouldGiveAllDownloadedBooks) {
                    // The set union removes duplicates, so a guid downloaded both as an EPUB and
                    // as an audiobook appears once.
                    val allDownloadedBooks = bookLibrary.getDownloadedEpubs().toSet() +
                        bookLibrary.getDownloadedAudiobooks().toSet()

                    val playlistGuids = playlistsStore?.allPlaylists()?.map { it.guid } ?: emptyList()

                    // In this mode the result ignores the reading list and its access ordering. It
                    // is every downloaded guid except playlists, re-fetched and merged.
                    Single.just((allDownloadedBooks - playlistGuids).toList())
                        .flatMap {
                            appContentProvider.itemMetadata(it)
                        }
                        .map {
                            mergeMetadataToList(it)
                        }
                } else {
                    // Otherwise, only items already in the sorted library list are kept.
                    Single.just(
                        list.filter {
                            when (it) {
                                is SharedBookMetadata, is PodcastEpisode -> {
                                    it.isAnythingFullyDownloaded(bookLibraryEntries)
                                }
                                is PlaylistResponse -> {
                                    // A playlist counts only when the store reports it as
                                    // DOWNLOADED. A null store or a missing download state
                                    // excludes it.
                                    val disk = playlistsStore?.downloadState(it.guid)?.diskState
                                    disk == Audiobook.DiskState.DOWNLOADED
                                }
                                else -> false
                            }
                        }
                    )
                }
            }
            Filter.MUSIC -> {
                return Single.just(list.filter { it.kind == MediaKind.ALBUM })
            }
            Filter.PLAYLISTS -> {
                return Single.just(list.filter { it.kind == MediaKind.PLAYLIST })
            }
            Filter.PODCASTS -> {
                return Single.just(list.filter { it.isPodcast })
            }

            // An item is upcoming whenever it has a future publication date at all, whatever its
            // other state.
            Filter.UPCOMING -> {
                return Single.just(list.filter { it.upcomingPublicationDate() != null })
            }
        }
    }

    private fun currentlyReadingBooks(list: List<Metadata>): Single<List<Metadata>> {
        // Without a read-books store this filter always yields an empty list, even if reading
        // positions exist.
        readBooksListStore ?: return Single.just(emptyList())

        // The Single emits only once `bookPositions` calls back. The emission is skipped if the
        // subscriber has already disposed.
        return Single.create { emitter ->
            bookPositions.positions(allGuids(list)) { epubPositions, audiobookPositions ->
                val currentlyReading = mutableListOf<Metadata>()
                // Iterating the input list keeps the access-date ordering in the result.
                list.forEach { metadata ->
                    val textPosition = epubPositions[metadata.textGuid]
                    val audioPosition = audiobookPositions[metadata.audioGuid]

                    val isCompleted = isAnyCompleted(readBooksListStore, metadata.guids())
                    // Either position may be null when the item has no stored text or audio
                    // position. Completion is folded into the combined progress.
                    val progress = BookProgress.combinedProgress(textPosition, audioPosition, isCompleted)
                    val isCurrentlyReadingBook = BookProgress.isCurrentlyReading(progress, isCompleted)

                    if (isCurrentlyReadingBook) {
                        currentlyReading.add(metadata)
                    }
                }

                emitter.onSuccessIfNotDisposed(currentlyReading)
            }
        }
    }
}
