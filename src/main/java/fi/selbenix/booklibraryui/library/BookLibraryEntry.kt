/*
 * Tracks one library item across three formats (audiobook, EPUB, edition), starts their loads and
 * reports them as events. Each load is a BookDownload kept in a map keyed by BookType; the
 * per-format states read that map first and then ask the Delegate about what is on disk, so they
 * are recomputed on every read. Every load goes through start(), which puts the download into the
 * map before starting it. Its listener's finishing callbacks remove the download only while it is
 * still the one in the map. Every event is posted to the UI thread and then emitted into a shared
 * flow.
 */
package fi.selbenix.booklibraryui.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.BooksEdition
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackInfo
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.LibraryProvider
import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.Editions
import fi.selbenix.editions.OpenError
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * One item of the book library with its formats: an audiobook (or album, podcast episode), an EPUB
 * book and an Editions edition. Starts and follows their loading, and tells of it through
 * [loadingEvents].
 */
class BookLibraryEntry(
    private val delegate: Delegate,
    override val guid: Guid,
    val editionsId: UUID?,
    val secondaryGuid: Guid?,
    val kind: MediaKind,
) : Item {
    /** What the entry needs from its library (BookLibrary implements it). */
    interface Delegate {
        /**
         * Deletes by guid; the entry's own delete methods call this after dropping any running
         * load of that format.
         */
        fun deleteAudiobook(guid: Guid)

        fun deleteEpub(guid: Guid)

        /**
         * Deletes a given stored object; onVersionUpdated calls this just before asking for a
         * fresh object for the same guid.
         */
        fun deleteAudiobook(audiobook: Audiobook)

        fun deleteEpub(epub: Book)

        /**
         * Read on every state or intent access, so the entry never holds on to an audiobook
         * itself.
         */
        fun audiobook(guid: Guid): Audiobook?

        fun delete(guid: Guid)

        fun deleteEdition(edition: BooksEdition)

        fun downloadRequirements(): BookDownload.DownloadRequirements

        /**
         * Null makes edition loads fail to start, makes isEditionDownloaded false and makes
         * openEdition report NOT_FOUND.
         */
        fun editions(): Editions?

        fun epub(guid: Guid): Book?

        fun existingAudiobookPlayer(audiobook: Audiobook): AudiobookPlayer?

        fun getOrCreateAudiobook(guid: Guid): Audiobook?

        fun getOrCreateEpub(guid: Guid): Book?
    }

    /** Where one format of the entry stands on disk. */
    enum class State {
        NOT_DOWNLOADED,
        /**
         * Reported while a load of that format sits in the downloads map; for the audiobook, only
         * while that load is a full one.
         */
        DOWNLOADING,
        /**
         * Counts as on disk in isOnDisk, just like DOWNLOADED.
         */
        PARTIALLY_DOWNLOADED,
        DOWNLOADED,
    }

    /**
     * For an edition, PRESENTABLE means exactly that editionState is DOWNLOADED.
     */
    enum class PresentationState {
        UNPRESENTABLE,
        PRESENTABLE,
    }

    /** The loading of one format ([type]); [userInfo] is what the starter passed along. */
    sealed class LoadingEvent(val bookLibraryEntry: BookLibraryEntry, val type: BookType, val userInfo: Any?) {
        class LoadWillStart(entry: BookLibraryEntry, type: BookType, userInfo: Any?) : LoadingEvent(entry, type, userInfo)

        class LoadDidStart(entry: BookLibraryEntry, type: BookType, userInfo: Any?) : LoadingEvent(entry, type, userInfo)

        class DownloadProgress(entry: BookLibraryEntry, type: BookType, userInfo: Any?) : LoadingEvent(entry, type, userInfo)

        class LoadCompleted(entry: BookLibraryEntry, type: BookType, userInfo: Any?) : LoadingEvent(entry, type, userInfo)

        class LoadFailed(entry: BookLibraryEntry, type: BookType, userInfo: Any?, val failureReason: FailureReason) :
            LoadingEvent(entry, type, userInfo)

        /**
         * Sent by the download's listener, and also by stopLoading for each running format, with a
         * null userInfo there.
         */
        class LoadStopped(entry: BookLibraryEntry, type: BookType, userInfo: Any?) : LoadingEvent(entry, type, userInfo)

        /**
         * Sent when the format's object or the editions service can't be got, so no download is
         * ever made.
         */
        class LoadStartFailed(entry: BookLibraryEntry, type: BookType, userInfo: Any?) : LoadingEvent(entry, type, userInfo)

        class ChangedPresentationState(entry: BookLibraryEntry, type: BookType, userInfo: Any?) :
            LoadingEvent(entry, type, userInfo)

        override fun toString(): String = "${javaClass.simpleName}(${bookLibraryEntry.guid}, $type)"
    }

    /**
     * tryEmit never suspends: it fails only while collectors leave all 64 slots full. With no
     * replay, an event sent while nobody collects is lost.
     */
    private val loadingEventPublisher = MutableSharedFlow<LoadingEvent>(extraBufferCapacity = 64)
    val loadingEvents: SharedFlow<LoadingEvent> = loadingEventPublisher.asSharedFlow()

    /** Running loads by format; a streaming audiobook load is not a full download. */
    private val downloads = mutableMapOf<BookType, BookDownload>()
    /**
     * Meaningful only while an AUDIOBOOK download is in the map; it tells a full download from a
     * streaming load.
     */
    private var audiobookDownloadIsFull = false

    /**
     * Built once from editionsId; null when the entry has no edition.
     */
    val edition: BooksEdition? = editionsId?.let { BooksEdition(it) }

    /** Albums and playlists are music: no listening positions, no prompt. */
    val isMusic: Boolean
        get() = kind == MediaKind.ALBUM || kind == MediaKind.PLAYLIST

    /**
     * The secondary guid is left out when it is null.
     */
    fun guids(): Collection<Guid> = listOfNotNull(guid, secondaryGuid)

    private val audiobook: Audiobook? get() = delegate.audiobook(guid)
    private val epub: Book? get() = delegate.epub(guid)

    val audiobookState: State
        get() = when {
            // A streaming load is not reported as DOWNLOADING: with audiobookDownloadIsFull false,
            // the state falls through to what the stored audiobook says.
            downloads.containsKey(BookType.AUDIOBOOK) && audiobookDownloadIsFull -> State.DOWNLOADING
            else -> when (audiobook?.takeIf { it.isValid() }?.diskState) {
                Audiobook.DiskState.DOWNLOADED -> State.DOWNLOADED
                Audiobook.DiskState.PARTIALLY_DOWNLOADED -> State.PARTIALLY_DOWNLOADED
                else -> State.NOT_DOWNLOADED
            }
        }

    val epubState: State
        get() = when {
            // Any running EPUB load counts as downloading; EPUB loads have no streaming mode.
            downloads.containsKey(BookType.EPUB) -> State.DOWNLOADING
            else -> when (epub?.diskState) {
                Book.DiskState.DOWNLOADED -> State.DOWNLOADED
                Book.DiskState.PARTIALLY_DOWNLOADED -> State.PARTIALLY_DOWNLOADED
                else -> State.NOT_DOWNLOADED
            }
        }

    val editionState: State
        get() = when {
            // Without an edition, the state is NOT_DOWNLOADED whatever the map holds.
            edition == null -> State.NOT_DOWNLOADED
            downloads.containsKey(BookType.EDITION) -> State.DOWNLOADING
            // Asks the editions service on every read.
            isEditionDownloaded() -> State.DOWNLOADED
            else -> State.NOT_DOWNLOADED
        }

    val audiobookPresentationState: PresentationState
        get() = if (audiobook?.takeIf { it.isValid() }?.presentationState == Audiobook.PresentationState.PRESENTABLE) {
            PresentationState.PRESENTABLE
        } else {
            PresentationState.UNPRESENTABLE
        }

    val epubPresentationState: PresentationState
        get() = if (epub?.presentationState == Book.PresentationState.PRESENTABLE) {
            PresentationState.PRESENTABLE
        } else {
            PresentationState.UNPRESENTABLE
        }

    val editionPresentationState: PresentationState
        get() = if (editionState == State.DOWNLOADED) PresentationState.PRESENTABLE else PresentationState.UNPRESENTABLE

    val audiobookLoadingState: Audiobook.LoadingState?
        get() = audiobook?.takeIf { it.isValid() }?.loadingState

    val epubLoadingState: Book.LoadingState?
        get() = epub?.loadingState

    /**
     * Null when no edition load is running. While one runs but has not reported a state yet, a
     * fixed default state is returned.
     */
    val editionLoadingState: BooksEdition.LoadingState?
        get() = downloads[BookType.EDITION]?.let { it.editionLoadingState ?: BooksEdition.LoadingState(0f, 0, -1, false) }

    /**
     * A running download alone does not count: DOWNLOADING is not on disk.
     */
    val isOnDisk: Boolean
        get() = isOnDisk(audiobookState) || isOnDisk(epubState) || isOnDisk(editionState)

    fun isAnythingFullyDownloaded(): Boolean =
        audiobookState == State.DOWNLOADED || epubState == State.DOWNLOADED || editionState == State.DOWNLOADED

    private fun isEditionDownloaded(): Boolean {
        val uuid = editionsId ?: return false
        // The == true turns a missing service, provider or list into false.
        return delegate.editions()?.downloadedEditionsProvider?.downloadedEditions()?.any { it.id == uuid } == true
    }

    fun startLoadingAudiobook(metadata: Metadata, userInfo: Any? = null) {
        startAudiobookLoad(metadata, userInfo, downloadFull = true)
    }

    /** Loads only the audiobook's metadata, so it can be streamed. */
    fun startLoadingAudiobookForStreaming(metadata: Metadata, userInfo: Any? = null) {
        startAudiobookLoad(metadata, userInfo, downloadFull = false)
    }

    /**
     * Cases: nothing running starts the load; a full load running ignores both kinds of request; a
     * streaming load running ignores another streaming request but is disposed and replaced by a
     * full one.
     */
    private fun startAudiobookLoad(metadata: Metadata, userInfo: Any?, downloadFull: Boolean) {
        if (downloads.containsKey(BookType.AUDIOBOOK)) {
            if (!downloadFull || audiobookDownloadIsFull) return
            // A streaming load is under way: the full download replaces it.
            downloads.remove(BookType.AUDIOBOOK)?.dispose()
        }
        // Reached also after the streaming load was removed, so a failure here leaves no audiobook
        // load in the map.
        val audiobook = delegate.getOrCreateAudiobook(guid) ?: run {
            emit(LoadingEvent.LoadStartFailed(this, BookType.AUDIOBOOK, userInfo))
            return
        }
        // Set before start(), so audiobookState already reads DOWNLOADING when the download's
        // first callbacks run.
        audiobookDownloadIsFull = downloadFull
        start(BookType.AUDIOBOOK, userInfo) { listener ->
            BookDownload(
                guid,
                kind,
                delegate.downloadRequirements(),
                metadata,
                audiobook = audiobook,
                downloadFullAudiobook = downloadFull,
                listener = listener,
            )
        }
    }

    fun startLoadingEpub(metadata: Metadata, userInfo: Any? = null) {
        // A second request while an EPUB load runs is ignored, and no event is sent.
        if (downloads.containsKey(BookType.EPUB)) return
        val epub = delegate.getOrCreateEpub(guid) ?: run {
            emit(LoadingEvent.LoadStartFailed(this, BookType.EPUB, userInfo))
            return
        }
        start(BookType.EPUB, userInfo) { listener ->
            BookDownload(guid, kind, delegate.downloadRequirements(), metadata, epub = epub, listener = listener)
        }
    }

    fun startLoadingEdition(metadata: Metadata, userInfo: Any? = null) {
        if (downloads.containsKey(BookType.EDITION)) return
        val edition = edition
        val editions = delegate.editions()
        if (edition == null || editions == null) {
            emit(LoadingEvent.LoadStartFailed(this, BookType.EDITION, userInfo))
            return
        }
        start(BookType.EDITION, userInfo) { listener ->
            BookDownload(
                guid,
                kind,
                delegate.downloadRequirements(),
                metadata,
                edition = edition,
                editions = editions,
                listener = listener,
            )
        }
    }

    /**
     * The listener is made before the download exists. It captures the variable download, which is
     * filled in afterwards, so current() compares against the real object once callbacks arrive.
     */
    private fun start(type: BookType, userInfo: Any?, make: (BookDownload.Listener) -> BookDownload) {
        var download: BookDownload? = null
        val listener = object : BookDownload.Listener {
            // By identity: a replaced or stopped download's late callbacks can't remove the load
            // that now holds the slot.
            private fun current() = downloads[type] === download

            override fun onDownloadWillStart() {
                emit(LoadingEvent.LoadWillStart(this@BookLibraryEntry, type, userInfo))
            }

            override fun onDownloadDidStart(item: Any) {
                emit(LoadingEvent.LoadDidStart(this@BookLibraryEntry, type, userInfo))
            }

            override fun onDownloadProgress() {
                emit(LoadingEvent.DownloadProgress(this@BookLibraryEntry, type, userInfo))
            }

            override fun onDownloadCompleted() {
                // The event is sent even when the download is no longer current; only the map
                // change is skipped.
                if (current()) downloads.remove(type)?.dispose()
                emit(LoadingEvent.LoadCompleted(this@BookLibraryEntry, type, userInfo))
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                if (current()) downloads.remove(type)?.dispose()
                emit(LoadingEvent.LoadFailed(this@BookLibraryEntry, type, userInfo, failureReason))
            }

            override fun onDownloadStopped() {
                if (current()) downloads.remove(type)?.dispose()
                emit(LoadingEvent.LoadStopped(this@BookLibraryEntry, type, userInfo))
            }

            override fun onChangedPresentationState() {
                emit(LoadingEvent.ChangedPresentationState(this@BookLibraryEntry, type, userInfo))
            }

            // Swaps a stored object for a fresh one: it deletes the old one and returns what the
            // delegate makes anew for the same guid. Any other item gives null.
            override fun onVersionUpdated(item: Any): Any? =
                when (item) {
                    is Audiobook -> {
                        delegate.deleteAudiobook(item)
                        delegate.getOrCreateAudiobook(guid)
                    }
                    is Book -> {
                        delegate.deleteEpub(item)
                        delegate.getOrCreateEpub(guid)
                    }
                    else -> null
                }
        }
        download = make(listener)
        // Stored before startDownload so callbacks fired during the start see current() as true
        // and the states read DOWNLOADING.
        downloads[type] = download
        download.startDownload()
    }

    /** Stops every running load of this entry. */
    fun stopLoading() {
        // Copied and cleared first, so callbacks caused by cancel find current() false and leave
        // the map alone.
        val running = downloads.toMap()
        downloads.clear()
        running.values.forEach {
            it.cancel()
            it.dispose()
        }
        // One LoadStopped for each format that was running, with no userInfo.
        running.keys.forEach { emit(LoadingEvent.LoadStopped(this, it, null)) }
    }

    /** Brings a stored podcast series up to date with its newest episodes. */
    fun updateAudiobook(metadata: Metadata) {
        // Does nothing without a valid stored audiobook.
        audiobook?.takeIf { it.isValid() }?.updateTracksFromMetadata(metadata)
    }

    /**
     * Null without a stored audiobook.
     */
    fun existingAudiobookPlayer(): AudiobookPlayer? = audiobook?.let { delegate.existingAudiobookPlayer(it) }

    fun audiobookIntent(context: Context, position: Position? = null, metadata: Metadata? = null): Intent? =
        audiobook?.intentForPlayerActivity(context, position, metadata)

    fun epubIntent(activity: Activity): Intent? {
        val epub = epub ?: return null
        // Null without a stored EPUB or a current LibraryProvider.
        return LibraryProvider.current?.readerIntent(activity, epub)
    }

    /** Opens the downloaded edition; [completion] gets the error, or null once it is open. */
    fun openEdition(activity: Activity, completion: (OpenError?) -> Unit) {
        val uuid = editionsId
        val editions = delegate.editions()
        // Either missing gives NOT_FOUND at once, without trying to open.
        if (uuid == null || editions == null) {
            completion(OpenError.NOT_FOUND)
            return
        }
        editions.editionPresenter.openEdition(uuid) { model, error ->
            Log.debug { "Edition $uuid opened in ${activity.javaClass.simpleName}: ${model != null}" }
            completion(error)
        }
    }

    fun deleteAudiobook() {
        // Removed before cancelling, so the listener's current() is already false while cancel
        // runs. The stored files are deleted whether or not a load was running.
        downloads.remove(BookType.AUDIOBOOK)?.let { it.cancel(); it.dispose() }
        delegate.deleteAudiobook(guid)
    }

    fun deleteEpub() {
        downloads.remove(BookType.EPUB)?.let { it.cancel(); it.dispose() }
        delegate.deleteEpub(guid)
    }

    fun deleteEdition() {
        downloads.remove(BookType.EDITION)?.let { it.cancel(); it.dispose() }
        // Without an edition, nothing is deleted.
        edition?.let { delegate.deleteEdition(it) }
    }

    /** Where [position] lies in the stored audiobook, or null without one. */
    fun entryPlaybackInfo(position: Position): PositionPlaybackInfo? = audiobook?.playbackInfoAtPosition(position)

    /** Posted, so that a collector started on the main dispatcher as a load starts gets its first events too. */
    private fun emit(event: LoadingEvent) {
        // Emitted on the UI thread. A false from tryEmit means the buffer was full, and the event
        // is logged and dropped.
        UiThreadExecutor.execute { if (!loadingEventPublisher.tryEmit(event)) Log.warn { "Loading event dropped: $event" } }
    }

    override fun toString(): String = "BookLibraryEntry($guid, $kind)"

    companion object {
        /**
         * A null state counts as not on disk.
         */
        fun isOnDisk(state: State?): Boolean = state == State.DOWNLOADED || state == State.PARTIALLY_DOWNLOADED
    }
}
