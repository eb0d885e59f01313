/*
 * Joins an epub library, an audiobook library and an optional editions library behind one map of
 * library entries keyed by guid. The constructor builds the sub-libraries, and load() asks
 * BookLibraryLoader for the stored entries and puts them in that map. Each entry reaches back into
 * this class through entryDelegate to fetch, create or delete its content. Any change to content
 * is announced on onLibraryUpdated, which carries the library itself rather than a diff. Lookups
 * through book() only see entries after load() has finished or after getOrCreateLibraryEntry has
 * added them.
 */
package fi.selbenix.booklibraryui.library

import android.content.Context

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.BooksEdition
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerAnalyticsEventListener
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionController
import fi.selbenix.booklibraryui.audiobooks.createAudiobookLibrary
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.Library
import fi.selbenix.booklibraryui.books.LibraryProvider
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.books.ReadStoredPositionsCallback
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.books.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.Editions
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.SingleSubject

import java.util.UUID

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json

class BookLibrary(
    context: Context,
    adsManager: AdManager,
    editionsBooksContext: EditionsBooksContext?,
    urlProvider: BookLibraryUrlProvider,
    tokenProvider: TokenProvider,
    networking: UrlDownloadFactory,
    debugAppdataNetworking: IUrlDownloadQueue,
    coverInfoProvider: ProviderSingleWrapper<CoverInfoProvider>,
    private val localItemStore: LocalItemStore,
    json: Json,
) {
    private val downloadFactory: UrlDownloadFactory = networking
    private val downloadQueue: IUrlDownloadQueue = debugAppdataNetworking
    private val epubLibrary: Library = LibraryProvider.initializeLibrary(context, adsManager)
    /**
     * Shares the same download queue, download factory and Json instance with downloadRequirements
     * below, so audiobook and book downloads go through one networking setup.
     */
    internal val audiobookLibrary: AudiobookLibrary =
        createAudiobookLibrary(
            context,
            adsManager,
            tokenProvider,
            urlProvider,
            downloadQueue = downloadQueue,
            downloadFactory = downloadFactory,
            jsonSerialization = json,
        )

    /**
     * Null when no editions context is given; every editions operation below then skips the
     * manager or returns an empty result.
     */
    private val editionsLibrary: Editions? = editionsBooksContext?.editions

    private val editionsInitToken: EditionsInitToken? = editionsBooksContext?.initToken

    private val disposeBag = CompositeDisposable()

    internal val downloadRequirements =
        BookDownload.DownloadRequirements(
            urlProvider,
            downloadFactory,
            downloadQueue,
            tokenProvider,
            coverInfoProvider,
        )

    /**
     * Replay is 0 and one extra slot is buffered with DROP_LATEST, so tryEmit never suspends.
     * Emissions made with no active collector are lost, and while a slow collector still has one
     * update pending, newer ones are dropped. Every emission is the same instance, so a dropped
     * one carries nothing the pending one lacks.
     */
    private val onLibraryUpdatedPublisher =
        MutableSharedFlow<BookLibrary>(
            0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_LATEST,
        )
    val onLibraryUpdated: SharedFlow<BookLibrary> = onLibraryUpdatedPublisher.asSharedFlow()

    /**
     * Replaced as a whole by load(entries) and extended by getOrCreateLibraryEntry; delete(guid)
     * reads it to find an entry's edition.
     */
    private var libraryEntries: MutableMap<Guid, BookLibraryEntry> = mutableMapOf()

    /**
     * Forwards each entry's request to the matching BookLibrary member. deleteEdition here always
     * asks for a library update and passes a no-op completion.
     */
    private val entryDelegate =
        object : BookLibraryEntry.Delegate {
            override fun deleteAudiobook(guid: Guid) = this@BookLibrary.deleteAudiobook(guid)

            override fun deleteEpub(guid: Guid) = this@BookLibrary.deleteEpub(guid)

            override fun deleteAudiobook(audiobook: Audiobook) =
                this@BookLibrary.deleteAudiobook(audiobook)

            override fun deleteEpub(epub: Book) = this@BookLibrary.deleteEpub(epub)

            override fun audiobook(guid: Guid): Audiobook? = this@BookLibrary.audiobook(guid)

            override fun delete(guid: Guid) {
                this@BookLibrary.delete(guid)
            }

            override fun deleteEdition(edition: BooksEdition) {
                this@BookLibrary.deleteEdition(edition, updateLibrary = true) {}
            }

            override fun downloadRequirements(): BookDownload.DownloadRequirements =
                this@BookLibrary.downloadRequirements

            override fun editions(): Editions? = this@BookLibrary.editionsLibrary

            override fun epub(guid: Guid): Book? = this@BookLibrary.epub(guid)

            override fun existingAudiobookPlayer(audiobook: Audiobook): AudiobookPlayer? =
                this@BookLibrary.existingAudiobookPlayer(audiobook)

            override fun getOrCreateAudiobook(guid: Guid): Audiobook? =
                this@BookLibrary.getOrCreateAudiobook(guid)

            override fun getOrCreateEpub(guid: Guid): Book? = this@BookLibrary.getOrCreateEpub(guid)
        }
    /**
     * Receives entryDelegate so the entries it builds can call back into this library.
     */
    private val bookLibraryLoader =
        BookLibraryLoader(
            epubLibrary,
            audiobookLibrary,
            editionsBooksContext,
            localItemStore,
            entryDelegate,
        )

    /**
     * Completed by load(entries) after the entry map is set and the first update is emitted.
     */
    private val libraryLoadedSubject = SingleSubject.create<Unit>()
    internal val libraryLoaded: Single<Unit> = libraryLoadedSubject

    private fun deleteAudiobook(guid: Guid) {
        audiobook(guid)?.let { deleteAudiobook(it) }
    }

    private fun deleteEpub(guid: Guid) {
        epub(guid)?.let { deleteEpub(it) }
    }

    /**
     * Asks both sub-libraries for the guid's position and wraps each answer in Optional so a
     * missing position can still complete its subject. zip waits for both, so callback runs only
     * once both lookups have answered. Example: a stored reading marker but no playing position
     * gives callback(marker, null).
     */
    internal fun positions(
        guid: Guid,
        callback: (PositionMarker?, Position?) -> Unit,
    ) {
        val epubPositionSubject = SingleSubject.create<Optional<PositionMarker>>()
        val audiobookPositionSubject = SingleSubject.create<Optional<Position>>()
        epubLibrary.readingPositionForBook(guid) { epubPositionSubject.onSuccess(Optional(it)) }
        audiobookLibrary.playingPositionForAudiobook(guid) {
            audiobookPositionSubject.onSuccess(Optional(it))
        }
        Single.zip(epubPositionSubject, audiobookPositionSubject) { epubPosition, audiobookPosition
            ->
            Pair(epubPosition, audiobookPosition)
        }.subscribeBy(
            onSuccess = { (epubPosition, audiobookPosition) ->
                callback(epubPosition.value, audiobookPosition.value)
            },
        )
    }

    private fun deleteAudiobook(audiobook: Audiobook) {
        audiobookLibrary.deleteAudiobook(audiobook)
        updateLocalContentAndNotify()
    }

    private fun deleteEpub(book: Book) {
        epubLibrary.deleteBook(book)
        updateLocalContentAndNotify()
    }

    /**
     * Batch form of the lookup above. Both maps are passed to callback exactly as the
     * sub-libraries deliver them, and callback waits until both have answered.
     */
    internal fun positions(
        guids: List<Guid>,
        callback: (Map<Guid, PositionMarker>, Map<Guid, Position>) -> Unit,
    ) {
        val epubPositionsSubject = SingleSubject.create<Map<Guid, PositionMarker>>()
        val audiobookPositionsSubject = SingleSubject.create<Map<Guid, Position>>()
        epubLibrary.readingPositionsForBook(
            guids,
            ReadStoredPositionsCallback { epubPositionsSubject.onSuccess(it) },
        )
        audiobookLibrary.playingPositionsForAudiobook(guids) {
            audiobookPositionsSubject.onSuccess(it)
        }
        Single.zip(epubPositionsSubject, audiobookPositionsSubject) { epubPositions, audiobookPores
            ->
            Pair(epubPositions, audiobookPores)
        }.subscribeBy(
            onSuccess = { (epubPores, audiobookPores) -> callback(epubPores, audiobookPores) },
        )
    }

    internal fun audiobook(guid: Guid): Audiobook? = audiobookLibrary.audiobook(guid)

    /**
     * Emits an update only when the audiobook library actually returns a new audiobook.
     */
    private fun createAudiobook(guid: Guid): Audiobook? =
        audiobookLibrary.createAudiobook(guid)?.also { updateLocalContentAndNotify() }

    /**
     * Removes the epub and audiobook content for guid, then the entry's edition if it has one. The
     * edition is deleted with updateLibrary false, so any notification comes once from
     * notifyIfNeededAndUpdateSingle. The returned Single succeeds after the edition manager
     * reports completion, or at once when there is no edition.
     */
    private fun delete(
        guid: Guid,
        updateLibrary: Boolean = true,
    ): Single<Unit> {
        epub(guid)?.let { epubLibrary.deleteBook(it) }
        audiobook(guid)?.let { audiobookLibrary.deleteAudiobook(it) }
        val entry = libraryEntries[guid]
        return SingleSubject.create<Unit>().also { singleSubject ->
            entry?.edition?.let { edition ->
                deleteEdition(edition, false) {
                    notifyIfNeededAndUpdateSingle(updateLibrary, this, singleSubject)
                }
            } ?: run {
                notifyIfNeededAndUpdateSingle(updateLibrary, this, singleSubject)
            }
        }
    }

    /**
     * Emits the update before signalling success, so a caller waiting on the Single sees the
     * notification already sent.
     */
    private fun notifyIfNeededAndUpdateSingle(
        updateLibrary: Boolean,
        library: BookLibrary,
        singleSubject: SingleSubject<Unit>,
    ) {
        if (updateLibrary) {
            library.updateLocalContentAndNotify()
        }
        singleSubject.onSuccess(Unit)
    }

    /**
     * Called with updateLibrary false by delete(guid) and with true by the entry delegate.
     */
    internal fun deleteEdition(
        edition: BooksEdition,
        updateLibrary: Boolean,
        function: () -> Unit,
    ) {
        // function runs from the manager's completion callback. Without an editions library
        // or its downloadedEditionsManager, the notification and function run at once.
        val onDeleted = {
            if (updateLibrary) {
                updateLocalContentAndNotify()
            }
            function()
        }
        val manager = editionsLibrary?.downloadedEditionsManager ?: return onDeleted()
        manager.deleteEdition(edition.uuid) {
            Log.debug { "asdf Edition removed for book: $edition" }
            onDeleted()
        }
    }

    internal fun epub(guid: Guid): Book? = epubLibrary.getBook(guid)

    /**
     * Checks hasAudiobookPlayer first, so the result is null whenever no player exists for this
     * audiobook.
     */
    internal fun existingAudiobookPlayer(audiobook: Audiobook): AudiobookPlayer? = audiobookLibrary.run {
        if (hasAudiobookPlayer(audiobook)) {
            audiobookPlayer(audiobook)
        } else {
            null
        }
    }

    /**
     * An existing audiobook that fails isValid() is deleted and created again, which can emit two
     * updates: one from the delete and one from a successful create. A missing audiobook is simply
     * created. The result is null only when creation returns null.
     */
    internal fun getOrCreateAudiobook(guid: Guid): Audiobook? {
        val audiobook =
            audiobook(guid)?.let {
                if (!it.isValid()) {
                    deleteAudiobook(it)
                    createAudiobook(guid)
                } else {
                    it
                }
            } ?: createAudiobook(guid)
        return audiobook
    }

    /**
     * No validity check is made here, unlike audiobooks. An update is emitted only when a new book
     * is created.
     */
    internal fun getOrCreateEpub(guid: Guid): Book? {
        val epub =
            epub(guid) ?: epubLibrary.createBook(guid)?.also {
                updateLocalContentAndNotify()
            }
        return epub
    }

    /**
     * associateBy keeps the last entry for a guid that occurs more than once. Listeners are
     * notified before libraryLoaded completes.
     */
    private fun load(entries: List<BookLibraryEntry>) {
        Log.debug { "Library entries: ${entries.size}" }
        libraryEntries = entries.associateBy { it.guid }.toMutableMap()
        updateLocalContentAndNotify()
        libraryLoadedSubject.onSuccess(Unit)
    }

    private fun updateLocalContentAndNotify() {
        // The Boolean result of tryEmit is ignored, so a dropped emission is not retried.
        onLibraryUpdatedPublisher.tryEmit(this)
    }

    internal fun addAudiobookPlayerAnalyticsEventListener(listener: PlayerAnalyticsEventListener) {
        audiobookLibrary.addPlayerAnalyticsEventListener(listener)
    }

    internal fun addAudiobookPlayerEventListener(listener: PlayerEventListener) {
        audiobookLibrary.addPlayerEventListener(listener)
    }

    internal fun addBooksAnalyticsListener(listener: ReaderUiEventListener) {
        epubLibrary.addReadingUiEventListener(listener)
    }

    /**
     * Looks up an entry only; it never creates one.
     */
    internal fun book(guid: Guid): BookLibraryEntry? = libraryEntries[guid]

    internal fun closeBooks() {
        epubLibrary.closeBookIfOpen()
        audiobookLibrary.closeAudiobookIfOpen()
    }

    /**
     * Each single delete skips its own notification, and the notification for the whole batch is
     * left to the Singles.all callback. Example: three guids give three Singles and one notifying
     * callback. An empty collection makes no call and emits nothing.
     */
    internal fun delete(bookGuids: Collection<Guid>) {
        val deleteSingles =
            bookGuids.map {
                delete(it, updateLibrary = false)
            }

        if (deleteSingles.isNotEmpty()) {
            Singles.all(deleteSingles) { updateLocalContentAndNotify() }
        }
    }

    internal fun deleteAllBooks() {
        // Closes any open book and audiobook before their content is deleted.
        closeBooks()
        delete(libraryEntries.keys)
    }

    internal fun getAudiobookPlayer() = audiobookLibrary.audiobookPlayer

    /**
     * Only audiobooks whose disk state is DOWNLOADED are included; partly downloaded ones are
     * skipped.
     */
    internal fun getDownloadedAudiobooks(): Collection<Guid> =
        audiobookLibrary.audiobooks.values
            .filter { it.diskState == Audiobook.DiskState.DOWNLOADED }
            .map { it.guid }

    internal fun getDownloadedEditions(): Collection<UUID> =
        editionsLibrary?.downloadedEditionsProvider?.downloadedEditions()?.map { it.id }.orEmpty()

    internal fun getDownloadedEpubs(): Collection<Guid> =
        epubLibrary.books
            .filter { it.diskState == Book.DiskState.DOWNLOADED }
            .map { it.guid }

    /**
     * Playlists and combined metadata throw IllegalStateException through error(). An existing
     * entry for the guid is returned unchanged. Otherwise a LocalItem is saved to the store before
     * the entry is registered. editionsId is taken only from BookMetadata and secondaryGuid only
     * from PodcastEpisode. Example: a PodcastEpisode gives editionsId null and secondaryGuid equal
     * to its seriesGuid.
     */
    internal fun getOrCreateLibraryEntry(metadata: Metadata): BookLibraryEntry {
        when (metadata) {
            is PlaylistResponse -> error("Playlists are not supported by this class")
            is CombinedBookMetadata -> error("Combined book metadata is not supported by this class")
            else -> {}
        }
        return book(metadata.guid) ?: run {
            LocalItem(
                metadata.guid,
                if (metadata is BookMetadata) {
                    metadata.editionsUuid
                } else {
                    null
                },
                if (metadata is PodcastEpisode) {
                    metadata.seriesGuid
                } else {
                    null
                },
                metadata.kind,
            ).let { localItem ->
                localItemStore.save(localItem)
                BookLibraryEntry(
                    entryDelegate,
                    localItem.guid,
                    localItem.editionsId,
                    localItem.secondaryGuid,
                    localItem.kind,
                ).also { bookLibraryEntry ->
                    libraryEntries[localItem.guid] = bookLibraryEntry
                }
            }
        }
    }

    /**
     * Loads the library entries and notifies listeners once they are in place.
     */
    fun load() {
        // Hands the loaded list to the private load(entries), which fills the map and completes
        // libraryLoaded. Only a success handler is given here.
        bookLibraryLoader.load().subscribeBy(onSuccess = { this@BookLibrary.load(it) })
    }

    /**
     * Emits through the same flow as every internal change.
     */
    internal fun notifyListenersOnLibraryUpdated() = updateLocalContentAndNotify()

    /**
     * Does nothing without an init token. Otherwise it waits for the editions init to report
     * COMPLETED before asking for a feed update, and ignores every other completion value. Each
     * call adds another subscription to disposeBag.
     */
    internal fun refreshEditionsFeed() {
        editionsInitToken
            ?.initCompleted
            ?.subscribeBy(onNext = {
                if (it == EditionsInitToken.InitCompletion.COMPLETED) {
                    editionsLibrary?.updateFeed {
                        Log.debug { "Editions feed updated" }
                    }
                }
            })?.disposeIn(disposeBag)
    }

    internal fun removeAudiobookPlayerAnalyticsEventListener(listener: PlayerAnalyticsEventListener) {
        audiobookLibrary.removePlayerAnalyticsEventListener(listener)
    }

    internal fun removeAudiobookPlayerEventListener(listener: PlayerEventListener) {
        audiobookLibrary.removePlayerEventListener(listener)
    }

    internal fun removeBooksAnalyticsListener(listener: ReaderUiEventListener) {
        epubLibrary.removeReadingUiEventListener(listener)
    }

    /**
     * Applies the same extras map, null included, to both the epub and audiobook libraries.
     */
    internal fun setAnalyticsExtraAttributes(extras: Map<String, Any>?) {
        epubLibrary.setAnalyticsExtraAttributes(extras)
        audiobookLibrary.setAnalyticsExtraAttributes(extras)
    }

    /**
     * Sets the controller as a property on the audiobook library, while the reading counterpart
     * below goes through a setter on the epub library.
     */
    internal fun setSyncedAudioPositionController(controller: SyncedAudioPositionController) {
        audiobookLibrary.syncedAudioPositionController = controller
    }

    internal fun setSyncedReadingPositionProvider(provider: SyncedReadingPositionProvider) {
        epubLibrary.setSyncedReadingPositionProvider(provider)
    }
}
