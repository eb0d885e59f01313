/*
 * Turns reader page turns and audiobook playback state changes reported by the book library into
 * two streams of positions keyed by book guid. Listeners are registered in init and removed in
 * onDestroy. A page navigation looks up the stored markers and publishes the ebook marker. PLAYING
 * starts a poll that publishes the audio marker every 5 seconds, while NONE, STOPPED or PAUSED
 * publish once more and cancel the poll.
 */
package fi.selbenix.booklibraryui.position

import android.app.Activity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class PositionEventBridge(
    private val bookLibrary: BookLibrary,
) {
    /**
     * One handler is shared by all books, and removeCallbacksAndMessages(null) clears every
     * pending post on it, so only one poll chain exists at a time.
     */
    private val audioPollHandler = AndroidVersionUtils.currentLooperHandler()
    private val audioPublisher = PublishSubject.create<BookAudioPosition>()
    val audioObservable: Observable<BookAudioPosition>
        get() = audioPublisher

    private val epubPublisher = PublishSubject.create<BookEpubPosition>()
    val epubObservable: Observable<BookEpubPosition>
        get() = epubPublisher

    private fun onAudioStarted(guid: Guid) {
        pollAudio(guid)
    }

    private fun onAudioStopped(guid: Guid) {
        // Publishes the final position before cancelling the poll, so a pause still reports where
        // playback stopped.
        updateAudioPosition(guid)
        audioPollHandler.removeCallbacksAndMessages(null)
    }

    private fun onPageChanged(guid: Guid) {
        // The callback gets the ebook marker first and the audio marker second; a null marker
        // publishes nothing.
        bookLibrary.positions(guid) { marker, _ ->
            if (marker != null) {
                epubPublisher.onNext(BookEpubPosition(guid, marker))
            }
        }
    }

    private fun pollAudio(guid: Guid) {
        // Clearing first keeps repeated PLAYING events from starting parallel chains.
        audioPollHandler.removeCallbacksAndMessages(null)
        audioPollHandler.postDelayed(5_000) {
            updateAudioPosition(guid)
            // Re-posts itself, so with play at 0 s and pause at 12 s, positions publish at 5, 10
            // and 12 s, and the post due at 15 s is removed.
            pollAudio(guid)
        }
    }

    private fun updateAudioPosition(guid: Guid) {
        bookLibrary.positions(guid) { _, audioMarker ->
            if (audioMarker != null) {
                audioPublisher.onNext(BookAudioPosition(guid, audioMarker))
            }
        }
    }

    /**
     * Removes the listeners registered with the book library.
     */
    fun onDestroy() {
        bookLibrary.removeBooksAnalyticsListener(booksAnalyticsListener)
        bookLibrary.removeAudiobookPlayerEventListener(audiobooksAnalyticsListener)
        audioPollHandler.removeCallbacksAndMessages(null)
    }

    private val booksAnalyticsListener: ReaderUiEventListener = object : ReaderUiEventListener {
        override fun onPresented(
            activity: Activity,
            book: Book,
            themeIdentifier: String,
            orientation: ReaderUiEventListener.Orientation,
        ) {
        }

        override fun onDismissed(activity: Activity, book: Book) {
        }

        override fun onNavigatedToPage(
            activity: Activity,
            book: Book,
            pageIndex: Int,
            pageCount: Int,
        ) {
            onPageChanged(book.guid)
        }

        override fun onTocOpened(activity: Activity, book: Book) {
        }

        override fun onTocClosed(activity: Activity, book: Book) {
        }

        override fun onFontSizeChanged(activity: Activity, book: Book, fontSize: Int) {
        }

        override fun onThemeChanged(activity: Activity, book: Book, themeIdentifier: String) {
        }

        override fun onLayoutChanged(
            activity: Activity,
            book: Book,
            orientation: ReaderUiEventListener.Orientation,
            width: Int,
            height: Int,
        ) {
        }
    }
    private val audiobooksAnalyticsListener: PlayerEventListener = object : PlayerEventListener {
        override fun onPlaybackStateChanged(
            audiobookPlayer: AudiobookPlayer,
            state: PlayerEventListener.State,
        ) {
            // UNKNOWN leaves any running poll in place.
            when (state) {
                PlayerEventListener.State.NONE,
                PlayerEventListener.State.STOPPED,
                PlayerEventListener.State.PAUSED,
                -> onAudioStopped(audiobookPlayer.guid)

                PlayerEventListener.State.PLAYING -> onAudioStarted(audiobookPlayer.guid)
                PlayerEventListener.State.UNKNOWN -> {}
            }
        }
    }

    /**
     * Must follow the two listener properties, because they are initialized in declaration order
     * and an init placed above them would register null.
     */
    init {
        bookLibrary.addBooksAnalyticsListener(booksAnalyticsListener)
        bookLibrary.addAudiobookPlayerEventListener(audiobooksAnalyticsListener)
    }
}
