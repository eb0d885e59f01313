/*
 * Turns reader and audiobook player callbacks into analytics events sent through the
 * LibraryEventLogger. The init block registers three listeners on the BookLibrary. The reader
 * listener tracks the open epub. The player state listener tracks the playing audiobook and emits
 * start and end events for tracks and books. The playback analytics listener measures listening
 * time per guid for podcast episodes. Book and audiobook events share the attributes built in
 * baseEvent, usually after an asynchronous metadata lookup or a positions callback, while podcast
 * progress events are built separately.
 */
package fi.selbenix.booklibraryui.analytics

import android.app.Activity
import android.text.format.DateUtils
import fi.selbenix.booklibraryui.BookLibraryCategories
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerStateContext
import fi.selbenix.booklibraryui.audiobooks.PlayerAnalyticsEventListener
import fi.selbenix.booklibraryui.audiobooks.PlayerAnalyticsState
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import kotlin.math.roundToInt

/**
 * Class responsible for logging book and audiobook related analytics events.
 */
class BookEventLogger(
    private val bookLibrary: BookLibrary,
    private val eventLogger: LibraryEventLogger,
    internal val bookMetadataProvider: BookMetadataProvider,
    private val bookLibraryCategories: BookLibraryCategories,
) {

    /**
     * Guid and text metadata of the epub open in the reader. It is set only after onPresented's
     * asynchronous metadata lookup completes and is cleared on dismiss, so page events that arrive
     * before the lookup completes are not logged.
     */
    private var activeTextbook: Pair<Guid, BookMetadata>? = null
    /**
     * Player guid and metadata of the audiobook being played. It is set after the first PLAYING
     * state's metadata lookup and cleared when a player with a different guid starts playing.
     */
    private var activeAudiobook: Pair<Guid, Metadata>? = null
    /**
     * Last guid and playing state logged for book-level events. logAudiobookEvent skips any book
     * event whose guid and state equal this pair.
     */
    private var latestBookPlayingState: Pair<Guid, PlayingState>? = null
    /**
     * Same de-duplication pair as for books, kept separately for track-level events so that track
     * and book repeats are judged independently.
     */
    private var latestTrackPlayingState: Pair<Guid, PlayingState>? = null

    enum class PlayingState {
        PLAYING,
        STOPPED,
    }

    /**
     * Selects which of the two de-duplication fields logAudiobookEvent consults and updates.
     */
    enum class PlayingStateType {
        BOOK,
        TRACK,
    }

    /**
     * Logs an event with the given [eventName] for the [metadata].
     */
    fun logEvent(eventName: String, metadata: Metadata) {
        // No BookType is passed, so baseEvent adds both the epub and audio ISBN when present and
        // sets no BookMediaType.
        val event = baseEvent(eventName, metadata)
        eventLogger.onEvent(event)
    }

    /**
     * Logs an event with the given [eventName] for the book with the given [guid].
     */
    fun logEvent(eventName: String, guid: Guid, type: BookType? = null, map: Map<String, String>? = null) {
        // The event is built and sent only when the local metadata lookup emits a present value.
        // With no local metadata, nothing is logged.
        bookMetadataProvider.localMetadata(guid).subscribeBy { metadata ->
            metadata.value?.let {
                val event = baseEvent(eventName, it, type)
                // Extra attributes from map are set after the base attributes that baseEvent has
                // already added.
                map?.keys?.let { keys ->
                    for (key in keys) {
                        event.setAttribute(key, map[key])
                    }
                }
                eventLogger.onEvent(event)
            }
        }
    }

    /**
     * Returns the work id of the audiobook for the given [SharedBookMetadata].
     */
    private fun audiobookWorkId(metadata: SharedBookMetadata): String? {
        // Takes the first audio external id with the custom work identifier type. It returns null
        // when the list is missing or has no such entry.
        val workIdAttr = metadata.audioExternalIds
            ?.find { it.identifierType == "custom:Kirjav\u00e4lityksen teostunniste" }
        return workIdAttr?.identifier
    }

    private fun epubWorkId(metadata: SharedBookMetadata): String? {
        val workIdAttr = metadata.textExternalIds
            ?.find { it.identifierType == "custom:Kirjav\u00e4lityksen teostunniste" }
        return workIdAttr?.identifier
    }

    /**
     * The text edition's work id wins, and the audio one is used only when the text side has none.
     */
    private fun workId(metadata: SharedBookMetadata): String? {
        return epubWorkId(metadata) ?: audiobookWorkId(metadata)
    }

    private fun baseEvent(eventName: String, metadata: Metadata, type: BookType? = null): Event {
        val event = Event.create(eventName)

        event.setAttribute("BookTitle", metadata.title)
        event.setAttribute("BookAuthor", metadata.authorOrArtist)
        // Library categories are sorted and comma-joined, so {Fiction, Crime} becomes "Crime,
        // Fiction". When the library returns null, SharedBookMetadata falls back to its
        // extra-metadata category and other metadata gets an empty string.
        event.setAttribute("BookCategories", bookLibraryCategories.categoriesForBook(metadata.guids())?.sorted()?.joinToString(", ") ?: if (metadata is SharedBookMetadata) {
            metadata.extraMetadata?.category
        } else {
            ""
        })

        // Publisher, work id and ISBN attributes are added only for SharedBookMetadata. The
        // publisher has a value only if the metadata is also BookMetadata.
        if (metadata is SharedBookMetadata) {
            event.setAttribute("BookPublisher", (metadata as? BookMetadata)?.publisherName)
            val workId = workId(metadata)
            if (workId != null) {
                event.setAttribute("BookWorkId", workId)
            }
            // With no type, both ISBNs are added and BookMediaType is omitted. EDITION reports the
            // epub ISBN, like EPUB.
            if (type == null) {
                setEpubIsbn(metadata, event)
                setAudioIsbn(metadata, event)
            } else if (type == BookType.EPUB) {
                event.setAttribute("BookMediaType", "epub")
                setEpubIsbn(metadata, event)
            } else if (type == BookType.AUDIOBOOK) {
                event.setAttribute("BookMediaType", "audio")
                setAudioIsbn(metadata, event)
            } else if (type == BookType.EDITION) {
                event.setAttribute("BookMediaType", "edition")
                setEpubIsbn(metadata, event)
            }
        }
        return event
    }

    private fun setAudioIsbn(
        metadata: SharedBookMetadata,
        event: Event
    ) {
        // Only the first ISBN-13 entry among the audio external ids is used, and no attribute is
        // set when none exists.
        metadata.audioExternalIds?.find { it.identifierType == "ISBN-13" }?.identifier?.let {
            event.setAttribute("BookAudioISBN", it)
        }
    }

    private fun setEpubIsbn(
        metadata: SharedBookMetadata,
        event: Event
    ) {
        metadata.textExternalIds?.find { it.identifierType == "ISBN-13" }?.identifier?.let {
            event.setAttribute("BookEpubISBN", it)
        }
    }

    private val booksAnalyticsListener = object : ReaderUiEventListener {
        override fun onPresented(activity: Activity, book: Book, themeIdentifier: String, orientation: ReaderUiEventListener.Orientation) {
            // A new presentation while another epub is still active drops the stale state before
            // the new lookup starts.
            if (activeTextbook != null) {
                Log.warn { "An epub is already active: $activeTextbook" }
                activeTextbook = null
            }
            // For combined metadata only the text part is tracked. Metadata of any other kind ends
            // the subscription without setting activeTextbook or logging.
            bookMetadataProvider.localMetadata(book.guid).subscribeBy { metadata ->
                val textbookMetadata = when (val value = metadata.value) {
                    is CombinedBookMetadata -> value.textMetadata
                    is BookMetadata -> value
                    else -> return@subscribeBy
                }
                activeTextbook = book.guid to textbookMetadata
                logEpubEvent("Did start reading book", textbookMetadata)
            }
        }

        override fun onDismissed(activity: Activity, book: Book) {
            // Dismissal without an active epub logs nothing. This happens, for example, when the
            // lookup never yielded text metadata.
            val textbook = activeTextbook?.second ?: return
            logEpubEvent("Did end reading book", textbook)
            activeTextbook = null
        }

        override fun onNavigatedToPage(activity: Activity, book: Book, currentPage: Int, totalPages: Int) {
            // Page numbers come from this callback, while BookProgress comes from the library's
            // stored marker inside logEpubEvent.
            activeTextbook?.second?.let { textbook ->
                logEpubEvent("Did change book page", textbook, currentPage, totalPages)
            }
        }

        override fun onFontSizeChanged(activity: Activity, book: Book, fontSize: Int) {
            // Do nothing
        }

        override fun onThemeChanged(activity: Activity, book: Book, themeIdentifier: String) {
            // Do nothing
        }

        override fun onLayoutChanged(
            activity: Activity,
            book: Book,
            orientation: ReaderUiEventListener.Orientation,
            width: Int,
            height: Int,
        ) {
            // Do nothing
        }

        override fun onTocOpened(activity: Activity, book: Book) {
            // Do nothing
        }

        override fun onTocClosed(activity: Activity, book: Book) {
            // Do nothing
        }
    }

    private val audiobooksAnalyticsListener = object : PlayerEventListener {
        // Maps player state changes to start and end events for the track and the whole book.
        // Repeats of the same guid and state are dropped by logAudiobookEvent.
        override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
            when (state) {
                // Every non-playing state ends the track, but only when an audiobook is active.
                PlayerEventListener.State.NONE,
                PlayerEventListener.State.PAUSED,
                PlayerEventListener.State.STOPPED,
                PlayerEventListener.State.UNKNOWN,
                -> activeAudiobook?.second?.let { audiobook ->
                    logAudiobookEvent(
                        eventName = "Did end listening to track",
                        metadata = audiobook,
                        state = PlayingState.STOPPED,
                        type = PlayingStateType.TRACK,
                    )

                    // A stop whose context is a track change keeps the book session open, so only
                    // the track end is logged. Any other stop also ends the book.
                    if (state.context != AudiobookPlayerStateContext.TRACK_WILL_CHANGE &&
                        state.context != AudiobookPlayerStateContext.TRACK_DID_CHANGE
                    ) {
                        logAudiobookEvent(
                            eventName = "Did end listening to book",
                            metadata = audiobook,
                            state = PlayingState.STOPPED,
                            type = PlayingStateType.BOOK,
                        )
                    }
                }

                PlayerEventListener.State.PLAYING -> {
                    // If the player's guid still matches the tracked audiobook, the start events
                    // reuse its metadata. A different guid clears it so that the lookup below
                    // runs.
                    activeAudiobook?.let { (activeAudiobookGuid, audiobook) ->
                        if (activeAudiobookGuid == audiobookPlayer.guid) {
                            logAudiobookEvent(
                                eventName = "Did start listening to track",
                                metadata = audiobook,
                                state = PlayingState.PLAYING,
                                type = PlayingStateType.TRACK,
                            )

                            logAudiobookEvent(
                                eventName = "Did start listening to book",
                                metadata = audiobook,
                                state = PlayingState.PLAYING,
                                type = PlayingStateType.BOOK,
                            )
                        } else {
                            activeAudiobook = null
                        }
                    }
                    // Reached when nothing was active or the guid changed. The start events wait
                    // for the asynchronous metadata lookup, and unsupported metadata types produce
                    // no events.
                    if (activeAudiobook == null) {
                        bookMetadataProvider.localMetadata(audiobookPlayer.guid).subscribeBy { metadata ->
                            val audiobook = when (val value = metadata.value) {
                                is CombinedBookMetadata -> value.audiobookMetadata
                                is BookMetadata -> value
                                is PodcastEpisode -> value
                                else -> return@subscribeBy
                            }
                            activeAudiobook = audiobookPlayer.guid to audiobook
                            logAudiobookEvent(
                                eventName = "Did start listening to track",
                                metadata = audiobook,
                                state = PlayingState.PLAYING,
                                type = PlayingStateType.TRACK,
                            )
                            logAudiobookEvent(
                                eventName = "Did start listening to book",
                                metadata = audiobook,
                                state = PlayingState.PLAYING,
                                type = PlayingStateType.BOOK,
                            )
                        }
                    }
                }
            }
        }
    }

    private fun formatProgress(progress: Double): Int {
        // Scales progress by 100 and rounds half to even: 0.456 gives 46 and 0.125 gives 12.
        return Math.rint(progress * 100).toInt()
    }

    private fun logAudiobookEvent(eventName: String, metadata: Metadata, state: PlayingState, type: PlayingStateType) {
        if (type == PlayingStateType.TRACK) {
            // Two PLAYING track events in a row for the same metadata guid are logged once. A
            // STOPPED event in between replaces the pair, so the next PLAYING is logged again.
            latestTrackPlayingState.let { latest ->
                if (latest != null && latest.first == metadata.guid && latest.second == state) {
                    Log.debug { "Ignoring track event identical to the previous one: $latestTrackPlayingState" }
                    return
                } else {
                    latestTrackPlayingState = metadata.guid to state
                }
            }
        }
        if (type == PlayingStateType.BOOK) {
            latestBookPlayingState.let { latest ->
                if (latest != null && latest.first == metadata.guid && latest.second == state) {
                    Log.debug { "Ignoring book event identical to the previous one: $latestBookPlayingState" }
                    return
                } else {
                    latestBookPlayingState = metadata.guid to state
                }
            }
        }
        // De-duplication happens before this call, so a skipped event never reaches the positions
        // lookup. BookProgress comes from the callback's second value and is left out when that
        // value is null.
        bookLibrary.positions(metadata.guid) { _, position ->
            val event = baseEvent(eventName, metadata)
            position?.let {
                event.setAttribute("BookProgress", formatProgress(it.progress))
            }
            eventLogger.onEvent(event)
        }
    }

    private fun logEpubEvent(eventName: String, metadata: BookMetadata, currentPage: Int? = null, totalPages: Int? = null) {
        // Epub progress comes from the callback's first value. Page attributes are added only when
        // both page numbers are given.
        bookLibrary.positions(metadata.guid) { marker, _ ->
            val event = baseEvent(eventName, metadata)
            if (currentPage != null && totalPages != null) {
                event.setAttribute("BookCurrentPage", currentPage)
                event.setAttribute("BookTotalPages", totalPages)
            }
            marker?.let {
                event.setAttribute("BookProgress", formatProgress(it.progress))
            }
            eventLogger.onEvent(event)
        }
    }

    /**
     * The interval is 30 * 1000 - 1 = 29999 ms. onPlaybackDidProgress logs once at least this much
     * time has passed since the stored start time.
     */
    private val PROGRESS_EVENT_LOG_INTERVAL_MS = 30 * DateUtils.SECOND_IN_MILLIS.toInt() - 1

    private val audiobooksPlayerAnalyticsEventListener = object : PlayerAnalyticsEventListener {
        // Per-guid playback state, present between onDidStartPlayback and onDidEndPlayback.
        // Progress or end callbacks for unknown guids are ignored.
        private val states = mutableMapOf<Guid, PlayerAnalyticsState>()

        override fun onDidStartPlayback(guid: Guid, t: Int) {
            // A new start replaces any existing state for the guid, discarding the time
            // accumulated since its previous logged point.
            states[guid] = PlayerAnalyticsState(t)
        }

        override fun onDidEndPlayback(guid: Guid, t: Int) {
            val state = states[guid] ?: return
            if (state.hasStartTime) {
                // Time since the last logged point is reported before the state is removed.
                val listeningTime = t - state.startTime
                logPodcastProgress(guid, listeningTime)
                state.startTime = -1
            }
            states.remove(guid)
        }

        override fun onDidStartTrackPlayback(trackGuid: Guid, t: Int) {}

        override fun onDidEndTrackPlayback(trackGuid: Guid, t: Int) {}

        override fun onTrackPlaybackDidProgress(trackGuid: Guid, t: Int) {}

        override fun onPlaybackDidProgress(guid: Guid, t: Int) {
            val state = states[guid] ?: return
            // For example, if playback started at t=1000, a progress call at t=31000 passes
            // because 31000 >= 1000 + 29999. It logs 30000 ms and moves the start to 31000, so
            // each stretch of listening is counted once.
            if (state.hasStartTime && t >= (state.startTime + PROGRESS_EVENT_LOG_INTERVAL_MS)) {
                val listeningTime = t - state.startTime
                logPodcastProgress(guid, listeningTime)
                state.startTime = t
            }
        }
    }

    /**
     * The init block comes after the three listener properties because Kotlin runs initializers in
     * declaration order. Registering earlier would pass listeners that are not yet initialized.
     */
    init {
        bookLibrary.addBooksAnalyticsListener(booksAnalyticsListener)
        bookLibrary.addAudiobookPlayerEventListener(audiobooksAnalyticsListener)
        bookLibrary.addAudiobookPlayerAnalyticsEventListener(audiobooksPlayerAnalyticsEventListener)
    }

    private fun logPodcastProgress(guid: Guid, progressMs: Int) {
        // The cutoff compares against 500 ms, so 500 ms is skipped and 501 ms is reported.
        if (progressMs <= DateUtils.SECOND_IN_MILLIS / 2) {
            // progress records of half a second or less are not reported
            return
        }
        // Non-podcast metadata is mapped to an empty Optional, so books and audiobooks produce no
        // podcast event.
        bookMetadataProvider.anySourceMetadata(guid)
            .flatMap { metadata ->
                if (metadata.value is PodcastEpisode) Single.just(metadata) else Single.just(Optional<Metadata>(null))
            }
            .subscribeBy { metadata ->
                (metadata.value as? PodcastEpisode)?.let { episode ->
                    val event = Event.create("Did progress in podcast")
                    event.setAttribute("PodcastId", episode.analyticsData?.rssGuid)
                    // Converts milliseconds to rounded seconds: 30000 gives 30 and 1499 gives 1.
                    event.setAttribute("PodcastProgressSeconds", (progressMs / DateUtils.SECOND_IN_MILLIS.toFloat()).roundToInt())
                    event.setAttribute("PodcastSeriesTitle", episode.seriesTitle)
                    event.setAttribute("PodcastEpisodeTitle", episode.title)
                    event.setAttribute("PodcastEpisodeAuthor", episode.authorOrArtist)
                    event.setAttribute("PodcastEpisodeDurationSeconds", episode.audioDuration)
                    eventLogger.onEvent(event)
                }
            }
    }
}
