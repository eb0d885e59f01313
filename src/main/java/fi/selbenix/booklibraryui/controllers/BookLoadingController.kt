/*
 * Coordinates downloading, deleting and opening library entries for three book types: audiobook,
 * EPUB and edition. Each open call resolves a library entry through libraryEntry, which subscribes
 * once per guid to the entry's loading events, handles them, and republishes them on a shared
 * flow. The open call then marks the entry in pendingEntry and openingEntry. It either moves to
 * startOpeningBookIfPending at once or starts a load, and startOpeningBookIfPending can be called
 * again later. From there, opening goes through an optional audiobook position check, a token
 * request, an access check and the host's BookOpening decision before the reader or player
 * activity starts. The three nullable PendingEntry fields work as the shared state that stops an
 * open from being duplicated or re-entered.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity

import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningImpl
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorPromptForPositionChoice
import fi.selbenix.booklibraryui.audiobooks.ListeningBehaviorShowPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionAlertFactory
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.library.Book
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.metadataForType
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.OpenError
import fi.selbenix.rxjava.Single

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The bookOpening argument is optional, and a BookOpeningImpl is used when it is null.
 * Edition-open analytics are skipped when editionsEventLogger is null.
 */
@Suppress("LongParameterList")
class BookLoadingController(
    private val bookLibrary: BookLibrary,
    private val tokenProvider: TokenProvider,
    bookOpening: BookOpening?,
    private val readingListController: ReadingListController,
    private val lastAccessedStore: LastAccessedStore,
    private val bookOpeningAccessCheck: BookOpeningAccessCheck,
    private val editionsEventLogger: EditionsEventLogger?
) {

    /**
     * Passed as userInfo only when a load is started by loadAudiobook, loadEdition or loadEpub.
     * handleLoadingEvent reads it back with a safe cast, so loads started while opening post no
     * download analytics.
     */
    data class AnalyticsInfo(
        val bookMediaType: BookType,
        val eventClass: EventClass
    ) {
        enum class EventClass {
            OFFLINE_DOWNLOAD
        }
    }

    /**
     * matches compares both entry and type, so opening the same entry as another BookType is not
     * treated as a duplicate.
     */
    data class PendingEntry(
        val entry: BookLibraryEntry,
        val type: BookType,
        val audiobookStartPosition: Position? = null
    )

    private val bookOpening: BookOpening = bookOpening ?: BookOpeningImpl()
    private val eventLogger = Provider.bookEventLogger
    private val listeningPositionController = ListeningPositionController(bookLibrary)

    private var openingEntry: PendingEntry? = null // an entry which is being opened
    private var pendingEntry: PendingEntry? = null // an entry which is retrieving token / waiting for download to finish
    /**
     * Set only while the position-choice alert is showing. It is cleared by that alert's doFinally
     * or by clearPromptState.
     */
    private var promptedPendingEntry: PendingEntry? = null // an entry to later present, which is waiting on user prompt

    /**
     * With no replay and a one-slot buffer that drops the oldest event, emit never suspends the
     * entry's collector. New subscribers get no past events, and a slow collector may miss
     * intermediate events such as progress.
     */
    private val loadingEventPublisher = MutableSharedFlow<BookLibraryEntry.LoadingEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Keyed by metadata.guid. Once a guid is present, later libraryEntry calls return the entry
     * without adding another subscription.
     */
    private val knownLibraryEntries: MutableMap<Guid, BookLibraryEntry> = mutableMapOf()
    private val loadingEvents = loadingEventPublisher.asSharedFlow()

    fun deleteLibraryEntry(metadata: Metadata, bookType: BookType) {
        // skipSubscription is true, so deleting does not start listening to the entry's events. A
        // missing type or entry makes this a silent no-op.
        val entry = libraryEntry(metadata, bookType, true) ?: return

        when (bookType) {
            BookType.AUDIOBOOK -> entry.deleteAudiobook()
            BookType.EPUB -> entry.deleteEpub()
            BookType.EDITION -> entry.deleteEdition()
        }
    }

    fun getLoadingEvents(): SharedFlow<BookLibraryEntry.LoadingEvent> {
        return loadingEvents
    }

    fun loadAudiobook(metadata: Metadata) {
        val type = BookType.AUDIOBOOK
        val metadataForType = metadata.metadataForType(type) ?: return
        val entry = libraryEntry(metadata, type) ?: return

        // Guards against starting a second download. Any other state, including already
        // downloaded, lets the load start again.
        if (entry.audiobookState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }

        // AnalyticsInfo marks this as an offline download, which makes LoadDidStart and
        // LoadCompleted post analytics events.
        entry.startLoadingAudiobook(metadataForType, AnalyticsInfo(type, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    fun loadEdition(metadata: Metadata) {
        val type = BookType.EDITION
        val metadataForType = metadata.metadataForType(type) ?: return
        val entry = libraryEntry(metadata, type) ?: return

        if (entry.editionState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }

        entry.startLoadingEdition(metadataForType, AnalyticsInfo(type, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    fun loadEpub(metadata: Metadata) {
        val type = BookType.EPUB
        val metadataForType = metadata.metadataForType(type) ?: return
        val entry = libraryEntry(metadata, type) ?: return

        if (entry.epubState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }

        entry.startLoadingEpub(metadataForType, AnalyticsInfo(type, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    fun openAudiobook(metadata: Metadata, activity: Activity?, startPosition: Position? = null) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }

        val type = BookType.AUDIOBOOK
        val metadataForType = metadata.metadataForType(type) ?: return
        val entry = libraryEntry(metadata, type) ?: return

        // A second open of the same entry and type while one is in progress is dropped.
        // openingEntry is cleared on load stop or failure, denial, position or prompt error,
        // token or access-check error, and after a successful open.
        if (matches(openingEntry, entry, type)) {
            return
        }

        // Both fields point to the same object. pendingEntry is cleared when opening moves past
        // presentation, while openingEntry stays set until the open finishes or fails.
        pendingEntry = PendingEntry(entry, type, audiobookStartPosition = startPosition)
        openingEntry = pendingEntry

        if (entry.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE) {
            startOpeningBookIfPending(entry, metadataForType, type, activity)
        } else {
            // A non-presentable audiobook is streamed rather than fully downloaded. Opening
            // resumes only when startOpeningBookIfPending is called for this entry and type.
            entry.startLoadingAudiobookForStreaming(metadataForType)
        }
    }

    fun openEdition(metadata: Metadata, activity: Activity?) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }

        val type = BookType.EDITION
        val metadataForType = metadata.metadataForType(type) ?: return
        val entry = libraryEntry(metadata, type) ?: return

        if (matches(openingEntry, entry, type)) {
            return
        }

        pendingEntry = PendingEntry(entry, type)
        openingEntry = pendingEntry

        when {
            entry.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE -> {
                startOpeningBookIfPending(entry, metadataForType, type, activity)
            }
            // No loading state means nothing has been requested yet, so a load is started without
            // AnalyticsInfo.
            entry.editionLoadingState == null -> {
                entry.startLoadingEdition(metadataForType)
            }
            else -> {
                // A load exists but the entry is not yet presentable. startOpeningBookIfPending
                // will return at its presentability check and leave the entry pending.
                startOpeningBookIfPending(entry, metadataForType, type, activity)
            }
        }
    }

    fun openEpub(metadata: Metadata, activity: Activity?) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }

        val type = BookType.EPUB
        val metadataForType = metadata.metadataForType(type) ?: return
        val entry = libraryEntry(metadata, type) ?: return

        if (matches(openingEntry, entry, type)) {
            return
        }

        pendingEntry = PendingEntry(entry, type)
        openingEntry = pendingEntry

        // There is no presentation check here, so for an existing load, isPresentable inside
        // startOpeningBookIfPending decides whether opening proceeds.
        if (entry.epubLoadingState == null) {
            entry.startLoadingEpub(metadataForType)
        } else {
            startOpeningBookIfPending(entry, metadataForType, type, activity)
        }
    }

    /**
     * Proceeds only when pendingEntry matches both entry and type, no prompt is open for it, and
     * the type is presentable. For example, with EPUB A pending, a call for entry B or for A as an
     * audiobook does nothing.
     */
    fun startOpeningBookIfPending(
        bookLibraryEntry: BookLibraryEntry,
        metadata: Metadata,
        type: BookType,
        activity: Activity?
    ) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }

        RichieErrorReporting.addBreadcrumb("Book guid: ${bookLibraryEntry.guid}")

        if (matches(pendingEntry, bookLibraryEntry, type)) {
            if (matches(promptedPendingEntry, bookLibraryEntry, type)) {
                return
            }
            if (!isPresentable(bookLibraryEntry, type)) {
                return
            }

            when (type) {
                BookType.AUDIOBOOK -> {
                    // The entry's audiobook metadata is refreshed before the player check, so a
                    // newly built intent uses the current metadata.
                    bookLibraryEntry.updateAudiobook(metadata)
                    val existingPlayer = bookLibraryEntry.existingAudiobookPlayer()
                    val playerExists = existingPlayer != null
                    val isMusic = bookLibraryEntry.isMusic

                    // Without a player, music or a requested start position, the listening position is checked first.
                    if (playerExists || isMusic || pendingEntry?.audiobookStartPosition != null) {
                        val startPosition = pendingEntry?.audiobookStartPosition
                        // An existing player is reused at once, without the token, access check
                        // and host steps of continueOpening. Both state fields are cleared
                        // synchronously before the player is brought up.
                        if (playerExists) {
                            pendingEntry = null
                            openingEntry = null
                            openAudiobookPlayer(bookLibraryEntry, activity, startPosition, metadata)
                            if (startPosition != null) {
                                // A requested position overrides playback. Otherwise a paused
                                // player is resumed, and one already playing is left alone.
                                existingPlayer?.prepareForPlaybackAtPosition(startPosition, true)
                            } else if (existingPlayer?.isPlaying == false) {
                                existingPlayer.togglePlay()
                            }
                        } else {
                            // Music or a requested position without a player skips the
                            // listening-position check. For music with no requested position, the
                            // position is null.
                            continueOpening(bookLibraryEntry, metadata, type, activity, startPosition)
                        }
                    } else {
                        checkAudiobookPositionAndOpen(bookLibraryEntry, metadata, activity, type)
                    }
                }
                BookType.EPUB -> continueOpening(bookLibraryEntry, metadata, type, activity, null)
                BookType.EDITION -> continueOpening(bookLibraryEntry, metadata, type, activity, null)
            }
        }
    }

    fun stopLoading(bookLibraryEntry: BookLibraryEntry) {
        // Clearing openingEntry lets the same entry be opened again, but pendingEntry is left as
        // it is.
        openingEntry = null
        bookLibraryEntry.stopLoading()
    }

    fun clearPromptState() {
        this.promptedPendingEntry = null
    }

    private fun isPresentable(entry: BookLibraryEntry, type: BookType): Boolean {
        return when (type) {
            BookType.AUDIOBOOK -> entry.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
            BookType.EPUB -> entry.epubPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
            BookType.EDITION -> entry.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
        }
    }

    private fun libraryEntry(
        metadata: Metadata,
        type: BookType,
        skipSubscription: Boolean = false
    ): BookLibraryEntry? {
        // Returns null when the metadata has no variant for the type or the library cannot create
        // an entry.
        val metadataForType = metadata.metadataForType(type) ?: return null
        val entry = bookLibrary.getOrCreateLibraryEntry(metadataForType) ?: return null
        val existingEntry = knownLibraryEntries[metadata.guid]

        if (!skipSubscription && existingEntry == null) {
            // The collector runs in Scopes.main and handles each event before re-emitting it.
            // Collectors of getLoadingEvents therefore see an event only after openingEntry and
            // the other side effects are updated.
            entry.loadingEvents.onEach {
                    event ->
                handleLoadingEvent(metadata, event)
                loadingEventPublisher.emit(event)
            }.launchIn(Scopes.main)
            knownLibraryEntries[metadata.guid] = entry
        }

        return entry
    }

    @Suppress("NestedBlockDepth")
    private fun handleLoadingEvent(metadata: Metadata, event: BookLibraryEntry.LoadingEvent) {
        when (event) {
            is BookLibraryEntry.LoadingEvent.LoadWillStart -> {
                // The reading list is updated only for signed-in users, meaning when a token is
                // already held.
                if (tokenProvider.hasToken) {
                    readingListController.addToReadingList(metadata.guids())
                }
            }
            is BookLibraryEntry.LoadingEvent.LoadStopped,
            is BookLibraryEntry.LoadingEvent.LoadStartFailed -> {
                openingEntry = null
            }
            is BookLibraryEntry.LoadingEvent.DownloadProgress,
            is BookLibraryEntry.LoadingEvent.ChangedPresentationState -> Unit
            is BookLibraryEntry.LoadingEvent.LoadDidStart -> {
                lastAccessedStore.setLastAccessDate(metadata.guids())
                val userInfo = event.userInfo as? AnalyticsInfo
                if (userInfo != null) {
                    postEvent(
                        "Did start offline book download",
                        event.bookLibraryEntry.guid,
                        userInfo.bookMediaType
                    )
                }
            }
            is BookLibraryEntry.LoadingEvent.LoadCompleted -> {
                val userInfo = event.userInfo as? AnalyticsInfo
                if (userInfo != null) {
                    postEvent(
                        "Did finish offline book download",
                        event.bookLibraryEntry.guid,
                        userInfo.bookMediaType
                    )
                }
                bookLibrary.notifyListenersOnLibraryUpdated()
            }
            is BookLibraryEntry.LoadingEvent.LoadFailed -> {
                openingEntry = null

                // Only missing-metadata failures are reported. Other failure reasons are ignored
                // beyond clearing openingEntry.
                when (val failureReason = event.failureReason) {
                    is FailureReason.MissingMetadata -> {
                        RichieErrorReporting.sendErrorReport(
                            "Missing metadata when downloading book",
                            "Info",
                            mapOf("GUID" to event.bookLibraryEntry.guid.toString(), "Message" to failureReason.message)
                        )
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun checkAudiobookPositionAndOpen(
        entry: BookLibraryEntry,
        metadata: Metadata,
        activity: Activity,
        type: BookType
    ) {
        // Cleared as the check starts, as continueOpening does, so that the loading events coming
        // during the check open no further player.
        val checkedEntry = pendingEntry
        pendingEntry = null
        // ListeningBehaviorShowPlayer continues with its own position.
        // ListeningBehaviorPromptForPositionChoice shows an alert and continues with the position
        // the user picks. An error in either the check or the alert clears openingEntry, so the
        // open can be retried.
        listeningPositionController.listeningBehaviorForBookLibraryEntry(entry)
            .subscribeBy(onSuccess = { listeningBehavior ->
                when (listeningBehavior) {
                    is ListeningBehaviorShowPlayer -> continueOpening(
                        entry,
                        metadata,
                        type,
                        activity,
                        listeningBehavior.position
                    )
                    is ListeningBehaviorPromptForPositionChoice -> {
                        // Records the entry that was pending before the check. This lets
                        // startOpeningBookIfPending ignore it while the alert is open.
                        promptedPendingEntry = checkedEntry
                        SyncedAudioPositionAlertFactory.alertForPositionChoice(listeningBehavior.prompt, activity)
                            .doFinally { promptedPendingEntry = null }
                            .subscribeBy(onSuccess = { position ->
                                continueOpening(entry, metadata, type, activity, position)
                            }, onError = { openingEntry = null })
                    }
                }
            }, onError = { openingEntry = null })
    }

    private fun continueOpening(
        entry: BookLibraryEntry,
        metadata: Metadata,
        type: BookType,
        activity: Activity,
        position: Position?
    ) {
        // Cleared before the asynchronous token and access check, so repeated
        // startOpeningBookIfPending calls for this entry stop here. openingEntry stays set until
        // the host denies, the token or access check fails, or the open finishes.
        pendingEntry = null
        // For freely available books the token value is null. The access-check result is the
        // BookOpeningPolicy that is handed to the host.
        tokenForMetadata(metadata)
            .flatMap { token -> bookOpeningAccessCheck.checkAccess(metadata, token.value) }
            .subscribeBy(onSuccess = { result ->
                val book = Book.fromMetadata(metadata)
                openBookIfAllowedByHost(book, metadata, type, entry, activity, result, position)
            }, onError = { openingEntry = null })
    }

    private fun matches(candidate: PendingEntry?, bookLibraryEntry: BookLibraryEntry, type: BookType): Boolean {
        // A null candidate never matches, because a non-null entry is never equal to null.
        return bookLibraryEntry == candidate?.entry && type == candidate?.type
    }

    private fun openAudiobookPlayer(
        entry: BookLibraryEntry,
        activity: Activity,
        position: Position?,
        metadata: Metadata,
        function: (() -> Unit)? = null
    ) {
        // When no intent can be built, no activity starts and the completion callback is skipped.
        entry.audiobookIntent(activity, position, metadata)?.let { intent ->
            activity.startActivity(intent)
            function?.invoke()
        }
    }

    private fun openBookIfAllowedByHost(
        book: Book,
        metadata: Metadata,
        type: BookType,
        entry: BookLibraryEntry,
        activity: Activity,
        policy: BookOpeningPolicy,
        position: Position?
    ) {
        // The host decides asynchronously through the callback. A DENY result clears openingEntry
        // so the user can try again.
        bookOpening.onWillOpenBook(book, policy) {
            if (it == BookOpeningPolicy.DENY) {
                Log.debug { "Book opening denied, reason: ${it.denialReason}" }
                openingEntry = null
                return@onWillOpenBook
            }

            Log.debug { "Book opening allowed." }

            when (type) {
                BookType.AUDIOBOOK -> openAudiobookPlayer(entry, activity, position, metadata) {
                    // The last-access date and the onDidOpenBook notification happen only after
                    // the player activity has been started.
                    lastAccessedStore.setLastAccessDate(metadata.guids())
                    bookOpening.onDidOpenBook(book, type)
                }
                BookType.EPUB -> {
                    entry.epubIntent(activity)?.let {
                        lastAccessedStore.setLastAccessDate(metadata.guids())
                        activity.startActivity(it)
                        bookOpening.onDidOpenBook(book, type)
                    }
                }
                BookType.EDITION -> {
                    // Edition success is reported through OpenError being null. On error, only a
                    // log entry is written and the host is not notified.
                    entry.openEdition(activity) { error: OpenError? ->
                        if (error == null) {
                            editionsEventLogger?.onDidOpenEdition(entry)
                            bookOpening.onDidOpenBook(book, type)
                        } else {
                            Log.error { "Could not open edition: $error" }
                        }
                    }
                }
            }
            // This runs after any allowed open, whether or not an intent was built or the edition
            // opened. Posting it means open calls made during the rest of the current main-thread
            // pass still see the book as in progress.
            postDelayed(0L) {
                openingEntry = null
            }
        }
    }

    private fun postEvent(s: String, guid: Guid, type: BookType) {
        // The logger is obtained through a callback, and the event is dropped when its value is
        // null.
        eventLogger.get {
            it.value?.logEvent(s, guid, type)
        }
    }

    private fun tokenForMetadata(metadata: Metadata): Single<Optional<String>> {
        // Freely available books need no token, so an empty Optional is returned without asking
        // the provider. Other books request a token with the NoToken reason and the BOOK_DOWNLOAD
        // trigger.
        return if (metadata.isFreelyAvailable) {
            Single.just(Optional(null as String?))
        } else {
            tokenProvider.token(
                TokenProvider.RequestReason.NoToken(metadata.guid.uuid),
                TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD
            )
        }
    }
}
