/*
 * Downloads a single item to disk: an epub, an audiobook (a book or a podcast), or an edition.
 * startDownload picks the path for whichever of these was supplied. The epub and book-audiobook
 * paths first fetch a DownloadInfo through BookDownloadInfoDownload. They may then swap in a newer
 * item via Listener.onVersionUpdated, and they start or resume the item's own download according
 * to its disk state. Podcasts fetch their info through a promise instead, and editions are looked
 * up through Editions.editionProvider. Every outcome is reported to one Listener, and isCancelled,
 * once set by cancel, silences the async callbacks that arrive later.
 */
package fi.selbenix.booklibraryui.download

import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.BooksEdition
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.ItemMetadata
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsAction
import fi.selbenix.editions.EditionsError
import fi.selbenix.rxjava.disposables.Disposable
import java.net.URL
import java.util.UUID

/**
 * The epub, audiobook, edition and editions fields are the only mutable item references. The info
 * callbacks reassign epub or audiobook when a newer version replaces the stored one, so cancel
 * acts on the replacement.
 */
class BookDownload(
    private val guid: Guid,
    private val kind: MediaKind,
    private val downloadRequirements: DownloadRequirements,
    private val metadata: Metadata,
    private var epub: Book? = null,
    private var audiobook: Audiobook? = null,
    private var downloadFullAudiobook: Boolean = true,
    private var edition: BooksEdition? = null,
    private var editions: Editions? = null,
    private val listener: Listener
) {

    /**
     * The class body never assigns this; it can only be set from inside the module, because the
     * setter is internal.
     */
    var editionLoadingState: BooksEdition.LoadingState? = null
        internal set

    private var audiobookDisposable: Disposable? = null
    /**
     * Holds the handle returned by the edition presenter, so cancel can stop an edition download
     * that is in progress.
     */
    internal var downloadingEdition: Cancelable? = null

    /**
     * This flag is never reset once set, so a cancelled instance reports nothing further from
     * pending info, podcast or edition lookups.
     */
    private var isCancelled = false

    init {
        // The check passes when edition and editions are both given and epub and audiobook are not
        // exactly one set. It also passes when that pair is incomplete and exactly one of epub or
        // audiobook is set. For example, an epub alone passes, while an epub plus an audiobook
        // without an edition throws IllegalStateException.
        check((edition != null && editions != null) xor ((epub != null) xor (audiobook != null)))
    }

    /**
     * The flag is set first so that callbacks racing with this call are dropped. Items are only
     * told to stop when they report a loading state.
     */
    fun cancel() {
        isCancelled = true
        epub?.apply {
            if (loadingState != null) {
                stopLoading()
            }
        }

        audiobook?.apply {
            if (loadingState != null) {
                stopLoading(false)
            }
        }

        downloadingEdition?.cancel()
        downloadingEdition = null
    }

    /**
     * This only ends the audiobook event subscription and does not stop any transfer, so cancel is
     * a separate call.
     */
    fun dispose() {
        audiobookDisposable?.dispose()
    }

    /**
     * Every non-null item starts its own path. Nothing records that a download has begun, so a
     * second call issues new requests.
     */
    fun startDownload() {
        epub?.let { startDownloadingEpub(guid, kind, it, listener) }
        audiobook?.let { startDownloadingAudiobook(guid, kind, it, listener) }
        edition?.let { startDownloadingEdition(it, listener) }
    }

    /**
     * These dependencies are handed to BookDownloadInfoDownload. coverInfoProvider is read only
     * when resolving per-track covers for playlists.
     */
    data class DownloadRequirements(
        val urlProvider: BookLibraryUrlProvider,
        val downloadFactory: UrlDownloadFactory,
        val downloadQueue: IUrlDownloadQueue,
        val tokenProvider: TokenProvider,
        val coverInfoProvider: ProviderSingleWrapper<CoverInfoProvider>
    )

    /**
     * The epub and book-audiobook paths call onDownloadWillStart, then onDownloadDidStart with the
     * item actually used, then progress, completed, failed or stopped events. The podcast path
     * calls onDownloadDidStart before its info arrives.
     */
    interface Listener {
        fun onDownloadWillStart()

        fun onDownloadDidStart(item: Any)

        fun onDownloadProgress()

        fun onDownloadCompleted()

        fun onDownloadFailed(failureReason: FailureReason)

        fun onDownloadStopped()

        fun onChangedPresentationState()

        /**
         * Must return a replacement of the same class as the item passed in, because the caller
         * casts the result to that type.
         */
        fun onVersionUpdated(item: Any): Any?
    }

    // Throws when hard assertions are enabled, otherwise logs the failure with a stack trace.
    private inline fun hardAssert(condition: Boolean, crossinline message: () -> String) {
        if (!condition) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            // The message lambda is evaluated only on failure, and only when hard assertions are
            // off.
            Log.error { message() }
            DebugUtils.printStackTrace(Log.Level.ERROR)
        }
    }

    /**
     * This is the first stage of the epub path: fetch the DownloadInfo and token, then hand over
     * to the four-argument overload.
     */
    private fun startDownloadingEpub(guid: Guid, kind: MediaKind, epub: Book, listener: Listener) {
        val downloader = BookDownloadInfoDownload(downloadRequirements)
        downloader.downloadInfoForGuid(guid, kind, metadata.isFreelyAvailable, object : BookDownloadInfoDownload.Listener {
            override fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String?) {
                // A result that arrives after cancel is ignored, so no listener call follows a
                // cancellation.
                if (isCancelled) {
                    return
                }

                // When the stored version differs, the listener's replacement becomes the tracked
                // epub; otherwise the original is kept.
                val updatedBook = updateEpubIfNeeded(epub, downloadInfo, listener)
                updatedBook?.also { this@BookDownload.epub = it }
                val book = updatedBook ?: epub

                listener.onDownloadDidStart(book)
                startDownloadingEpub(book, guid, downloadInfo, listener)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                if (isCancelled) {
                    return
                }

                listener.onDownloadFailed(failureReason)
            }
        })
        // Called right after the info request is issued, not before it.
        listener.onDownloadWillStart()
    }

    private fun startDownloadingEpub(book: Book, guid: Guid, info: DownloadInfo, listener: Listener) {
        // All three values are required by startDownload, and continueDownload needs the key and
        // iv, so a missing value fails before any listener is attached.
        if (info.key == null || info.iv == null || info.epubUrl == null) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("Missing key and/or iv"))
            return
        }

        // Book events are mapped onto Listener calls. Disk-state changes are only logged, and a
        // loading failure is always reported as BookDownloadFailed.
        book.setListener(object : Book.Listener {
            override fun onChangedPresentationState() {
                Log.verbose { book.presentationState.toString() }
                listener.onChangedPresentationState()
            }

            override fun onChangedDiskState() {
                Log.verbose { book.diskState.toString() }
            }

            override fun onChangedLoadingState() {
                Log.verbose { book.loadingState.toString() }
                listener.onDownloadProgress()
            }

            override fun onSucceededLoading() {
                Log.verbose { "" }
                listener.onDownloadCompleted()
            }

            override fun onFailedLoading(error: Exception) {
                Log.error(error)
                listener.onDownloadFailed(FailureReason.BookDownloadFailed)
            }

            override fun onStoppedLoading() {
                Log.verbose { "" }
                listener.onDownloadStopped()
            }
        })

        // An undownloaded book starts from the URL, a partial one resumes with the key and iv, and
        // an already downloaded book reports completion at once.
        when (book.diskState) {
            Book.DiskState.UNDOWNLOADED -> book.startDownload(info.epubUrl, info.version, info.key, info.iv)
            Book.DiskState.PARTIALLY_DOWNLOADED -> book.continueDownload(info.key, info.iv)
            Book.DiskState.DOWNLOADED -> {
                Log.warn { "Book $guid already downloaded" }
                listener.onDownloadCompleted()
            }
        }
    }

    /**
     * Builds per-track metadata, subscribes to audiobook events and then starts, resumes or
     * completes the download. The audiobook and book-audiobook paths both end here.
     */
    private fun startDownloadingAudiobook(audiobook: Audiobook, guid: Guid, info: DownloadInfo, token: String?, listener: Listener) {
        val audioItems = info.audioItems
        if (audioItems.isNullOrEmpty()) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("No audio items received"))
            return
        }

        // Tracks without a guid or an audio asset are dropped here. The size check below then
        // turns any drop into a failure.
        val items = audioItems.mapNotNull { item ->
            val itemGuid = item.guid ?: return@mapNotNull null
            val itemAudioAsset = item.audioAsset ?: return@mapNotNull null
            ItemMetadata(item.title, item.artist, itemGuid, coverImageUrl(info, this, itemGuid), itemAudioAsset)
        }
        // For example, 5 received items with one lacking a guid gives 4 valid items against 5
        // received, so the download fails as missing metadata.
        hardAssert(items.size == audioItems.size) { "Item metadata size mismatch: ${items.size} valid items vs ${audioItems.size} received" }
        if (items.size != audioItems.size) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("Item metadata size mismatch: ${items.size} valid items vs ${audioItems.size} received"))
            return
        }

        // Books and podcasts credit the author, while albums and playlists credit the artist. A
        // null value becomes an empty string.
        val author = when (info.kind) {
            MediaKind.PODCAST, MediaKind.BOOK -> info.author
            MediaKind.ALBUM, MediaKind.PLAYLIST -> info.artist
        }.orEmpty()

        // The subscription is kept in audiobookDisposable so that dispose can end it.
        audiobookDisposable = audiobook.events.subscribe {
            when (it) {
                is Audiobook.Event.DiskStateChanged -> Log.verbose { "Disk state changed: ${audiobook.diskState}" }
                is Audiobook.Event.PresentationStateChanged -> {
                    Log.verbose { "Presentation state changed: ${audiobook.presentationState}" }
                    listener.onChangedPresentationState()
                    // In partial mode no transfer is started below, so reaching PRESENTABLE is
                    // what completes the download.
                    if (!this.downloadFullAudiobook && audiobook.presentationState == Audiobook.PresentationState.PRESENTABLE) {
                        listener.onDownloadCompleted()
                    }
                }
                is Audiobook.Event.LoadingStateChanged -> {
                    Log.verbose { "Loading state changed: ${audiobook.loadingState}" }
                    listener.onDownloadProgress()
                }
                is Audiobook.Event.LoadingSucceeded -> {
                    Log.verbose { "Loading succeeded" }
                    listener.onDownloadCompleted()
                }
                is Audiobook.Event.LoadingStopped -> {
                    Log.verbose { "Loading stopped" }
                    listener.onDownloadStopped()
                }
                is Audiobook.Event.LoadingFailed -> {
                    Log.error(it.error)
                    listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                }
            }
        }

        // A freshly created audiobook has no metadata yet, so it is written first. This can move
        // the disk state on to one of the download states.
        if (audiobook.diskState === Audiobook.DiskState.CREATED) {
            val metadataResult = audiobook.createMetadata(items, info.version, info.title, author, info.audioCoverUrl, info.trackStoreKind)
            hardAssert(metadataResult) { "createMetadata failed" }
            if (!metadataResult) {
                listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                return
            }
        }

        // This re-reads the state after createMetadata. If it is still CREATED, the else branch
        // reports a failure.
        if (audiobook.diskState !== Audiobook.DiskState.CREATED) {
            // When downloadFullAudiobook is false nothing is started here, and completion comes
            // only from the presentation-state event.
            if (downloadFullAudiobook) {
                when (audiobook.diskState) {
                    Audiobook.DiskState.UNDOWNLOADED -> audiobook.startDownload(token)
                    Audiobook.DiskState.PARTIALLY_DOWNLOADED -> audiobook.continueDownload(token)
                    Audiobook.DiskState.DOWNLOADED -> {
                        Log.warn { "Book $guid already downloaded" }
                        listener.onDownloadCompleted()
                    }
                    else -> {
                        Log.warn { "Expected `UNDOWNLOADED`!" }
                        listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                    }
                }
            }
        } else {
            hardAssert(false) { "Unexpected disk state: ${audiobook.diskState}" }
            listener.onDownloadFailed(FailureReason.BookDownloadFailed)
        }
    }

    private fun updateAudiobookIfNeeded(audiobook: Audiobook, info: DownloadInfo, listener: Listener): Audiobook? {
        // Replacement happens only if a version is already stored and differs. For example, stored
        // 3 and received 4 replaces the item, while a stored null keeps it. The cast throws if the
        // listener returns null or another type.
        if (audiobook.version != null && audiobook.version != info.version) {
            Log.debug { "Audiobook '${audiobook.guid}' updated, replacing" }
            return listener.onVersionUpdated(audiobook) as Audiobook
        }
        return null
    }

    private fun updateEpubIfNeeded(book: Book, info: DownloadInfo, listener: Listener): Book? {
        if (book.version != null && book.version != info.version) {
            Log.debug { "Epub '${book.guid}' updated, replacing" }
            return listener.onVersionUpdated(book) as Book
        }
        return null
    }

    /**
     * Books get no per-track cover, and albums and podcasts share the collection cover. Playlists
     * look up each track's own cover and yield null if the provider is absent.
     */
    private fun coverImageUrl(info: DownloadInfo, download: BookDownload, guid: Guid): URL? {
        return when (info.kind) {
            MediaKind.BOOK -> null
            MediaKind.ALBUM, MediaKind.PODCAST -> info.audioCoverUrl
            MediaKind.PLAYLIST -> {
                val provider = download.downloadRequirements.coverInfoProvider.get()
                provider?.coverInfoForTrack(guid)?.url
            }
        }
    }

    /**
     * This is the book-audiobook counterpart of the epub info stage. onDownloadWillStart has
     * already been sent by the dispatcher.
     */
    private fun startDownloadingAudiobookWithInfoDownload(guid: Guid, kind: MediaKind, audiobook: Audiobook, listener: Listener) {
        val downloader = BookDownloadInfoDownload(downloadRequirements)
        downloader.downloadInfoForGuid(guid, kind, metadata.isFreelyAvailable, object : BookDownloadInfoDownload.Listener {
            override fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String?) {
                if (isCancelled) {
                    return
                }

                val updatedAudiobook = updateAudiobookIfNeeded(audiobook, downloadInfo, listener)
                updatedAudiobook?.also { this@BookDownload.audiobook = it }
                val book = updatedAudiobook ?: audiobook

                listener.onDownloadDidStart(book)
                startDownloadingAudiobook(book, guid, downloadInfo, token, listener)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                if (isCancelled) {
                    return
                }

                listener.onDownloadFailed(failureReason)
            }
        })
    }

    /**
     * Podcasts skip the version check, so onDownloadDidStart is sent with the original audiobook
     * before the info request.
     */
    private fun startDownloadingPodcast(metadata: Metadata, guid: Guid, audiobook: Audiobook, listener: Listener) {
        listener.onDownloadDidStart(audiobook)
        val infoAndTokenResultPromise = BookDownloadInfoDownload(downloadRequirements).downloadInfoForPodcast(metadata)
        infoAndTokenResultPromise.subscribeBy(
            onError = {
                if (isCancelled) return@subscribeBy
                Log.error(it)
                listener.onDownloadFailed(FailureReason.Other)
            },
            onSuccess = {
                if (isCancelled) return@subscribeBy
                val (info, token) = it
                startDownloadingAudiobook(audiobook, guid, info, token, listener)
            }
        )
    }

    /**
     * The path is chosen by the metadata's runtime type. Any other metadata fails with
     * FailureReason.Other after onDownloadWillStart has been sent.
     */
    private fun startDownloadingAudiobook(
        guid: Guid,
        kind: MediaKind,
        audiobook: Audiobook,
        listener: Listener
    ) {
        listener.onDownloadWillStart()
        when (metadata) {
            is PodcastEpisode, is PodcastSeriesMetadata -> startDownloadingPodcast(metadata, guid, audiobook, listener)
            is BookMetadata -> startDownloadingAudiobookWithInfoDownload(guid, kind, audiobook, listener)
            else -> {
                Log.error { "Unknown metadata type" }
                listener.onDownloadFailed(FailureReason.Other)
            }
        }
    }

    /**
     * Completion with a null error counts as success, and any error maps to FailureReason.Other. A
     * null return means the presenter started nothing.
     */
    private fun downloadEdition(editions: Editions, edition: Edition, listener: Listener): Cancelable? =
        editions.editionPresenter.downloadEdition(edition, object : EditionsAction {
            override fun completed(error: EditionsError?, uuid: UUID) {
                if (error == null) {
                    Log.verbose { "Downloaded Edition with uuid: $uuid" }
                    listener.onDownloadCompleted()
                } else {
                    listener.onDownloadFailed(FailureReason.Other)
                }
            }
        })

    /**
     * The field is copied to a local so it can be smart-cast. If editionProvider is null, no
     * listener callback is made at all.
     */
    private fun startDownloadingEdition(edition: BooksEdition, listener: Listener) {
        val editions = editions
        if (editions == null) {
            listener.onDownloadFailed(FailureReason.Other)
            return
        }
        val editionProvider = editions.editionProvider
        editionProvider?.edition(edition.uuid) { foundEdition: Edition? ->
            if (foundEdition == null) {
                // An edition missing from the provider triggers one feed refresh and one retry.
                // The refresh's Boolean result is ignored.
                editions.updateFeed { _: Boolean ->
                    val provider = editions.editionProvider
                    provider?.edition(edition.uuid) { foundEdition ->
                        downloadFoundEdition(editions, listener, foundEdition)
                    }
                }
            } else {
                downloadFoundEdition(editions, listener, foundEdition)
            }
        }
    }

    private fun downloadFoundEdition(editions: Editions, listener: Listener, foundEdition: Edition?) {
        // Checked here because both the direct lookup and the refreshed lookup funnel through this
        // method.
        if (isCancelled) {
            return
        }
        if (foundEdition == null) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("Edition not found or already downloaded"))
        } else {
            val downloadingEdition = downloadEdition(editions, foundEdition, listener)
            // A null handle from the presenter is reported the same way as an edition that was not
            // found.
            if (downloadingEdition != null) {
                this.downloadingEdition = downloadingEdition
            } else {
                listener.onDownloadFailed(FailureReason.MissingMetadata("Edition not found or already downloaded"))
            }
        }
    }
}
