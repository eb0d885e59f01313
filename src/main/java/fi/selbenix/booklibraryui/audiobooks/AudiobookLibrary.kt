/*
 * Holds the library's audiobooks in a map keyed by guid. The map is filled once from the track
 * store on the file-system executor and published on the main-thread executor, after which
 * audiobookLoadingCompleted succeeds. The library owns at most one AudiobookPlayer:
 * audiobookPlayer(...) reuses it for the same still-valid book and otherwise invalidates and
 * replaces it. deleteAudiobook tears that player down together with the book's saved position and
 * album tracks. Playback state changes reach registered listeners through one forwarder, and
 * analytics events go through a multi-listener receiver.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import fi.selbenix.booklibraryui.FileProvider
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor

class AudiobookLibrary(
    private val audiobooksDirectory: File,
    private val audiobookFactory: AudiobookFactory,
    private val fileSystemExecutor: Executor,
    private val mainThreadExecutor: Executor,
    private val context: Context,
    internal val trackStore: TrackStore,
    private val migrations: Migrations?
) {
    /**
     * This is the live backing map rather than a snapshot, so it reflects later loads, creations
     * and deletions.
     */
    val audiobooks: Map<Guid, Audiobook>
        get() = books

    var syncedAudioPositionController: SyncedAudioPositionController? = null

    private val playingPositionsFile: File = FileProvider.playingPositionsFile(
        audiobooksDirectory
    )
    internal val playingPositionPersister: PlayingPositionPersister = PlayingPositionPersister(
        playingPositionsFile, mainThreadExecutor, fileSystemExecutor
    )
    /**
     * LinkedHashMap keeps insertion order: loaded books follow the track store's album order, and
     * books from createAudiobook come after them.
     */
    private val books: MutableMap<Guid, Audiobook> = LinkedHashMap()
    private val playerAnalyticsEventListeners: PlayerAnalyticsEventMultiListener =
        PlayerAnalyticsEventMultiListener()
    private val playerAnalyticsEventReceiver: PlayerAnalyticsEventReceiver =
        PlayerAnalyticsEventReceiver(context, mainThreadExecutor, playerAnalyticsEventListeners)
    var audiobookPlayer: AudiobookPlayer? = null
        private set
    private val playerEventListeners: MutableSet<PlayerEventListener> = LinkedHashSet()
    private val audiobookLoadingCompletedSubject: SingleSubject<Unit> = SingleSubject.create()

    private val playerEventListenerForwarder: PlayerEventListener = object : PlayerEventListener {
        override fun onPlaybackStateChanged(
            audiobookPlayer: AudiobookPlayer,
            state: PlayerEventListener.State
        ) {
            // The loop runs over a copy, so a listener may add or remove listeners during the
            // callback without breaking the iteration.
            playerEventListeners.toSet().forEach { it.onPlaybackStateChanged(audiobookPlayer, state) }
        }
    }

    /**
     * hasStartedLoadingBooks blocks a second load. hasLoadedBooks turns true only on the main
     * thread once the loaded books are in the map, and createAudiobook is refused until then.
     */
    private var hasStartedLoadingBooks: Boolean = false
    private var hasLoadedBooks: Boolean = false
    val audiobookLoadingCompleted: Single<Unit> = audiobookLoadingCompletedSubject

    /**
     * Steps run in this order: close the player if it is playing this book, stop any loading, drop
     * the saved position, invalidate the book, remove it from the map, and delete its album from
     * the track store. A book that is not in the map throws when hard assertions are enabled;
     * otherwise it is logged and ignored.
     */
    fun deleteAudiobook(audiobook: Audiobook) {
        if (!books.containsKey(audiobook.guid)) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Audiobook to delete is not in the library" }
            DebugUtils.printStackTrace(Log.Level.ERROR)
            return
        }

        // Only a player for this book is closed; a player for a different book keeps running.
        if (audiobookPlayer != null && audiobookPlayer?.audiobook?.guid == audiobook.guid) {
            audiobookPlayer?.invalidate()
            audiobookPlayer = null
        }

        if (audiobook.loadingState != null) {
            audiobook.stopLoading(true)
        }

        playingPositionPersister!!.removePosition(audiobook.guid)

        audiobook.invalidate()

        books.remove(audiobook.guid)

        audiobook.album?.let { trackStore.delete(it.guid) }
    }

    /**
     * A guid with no matching book is ignored without logging.
     */
    fun deleteAudiobook(guid: Guid) {
        audiobook(guid)?.let { deleteAudiobook(it) }
    }

    /**
     * Only the first call schedules the disk load; later calls return at once, even while that
     * load is still running.
     */
    fun startLoadingAudiobooksFromDisk() {
        if (hasStartedLoadingBooks) {
            return
        }

        hasStartedLoadingBooks = true

        fileSystemExecutor.execute { this.loadAudiobooksFromDisk() }
    }

    /**
     * Runs on fileSystemExecutor and builds the books off the main thread. It hands the finished
     * map to mainThreadExecutor, so the books field is written only there.
     */
    private fun loadAudiobooksFromDisk() {
        trackStore!!.load()
        val albums: List<Album> = trackStore.allAlbums()
        val audiobooks: MutableList<Audiobook> = ArrayList()
        for (album in albums) {
            val trackGuids: List<Guid> = album.trackGuids
            val tracks: MutableList<Track> = ArrayList()
            // Track guids missing from the store are skipped: an album listing [a, b, c] with no
            // stored b yields tracks [a, c].
            for (guid in trackGuids) {
                val track = trackStore.track(guid)
                if (track != null) {
                    tracks.add(track)
                }
            }
            val audiobook: Audiobook? = audiobookFactory.audiobookFromTracks(tracks, album)
            // The factory may return null for an album, and that album is then left out of the
            // library.
            if (audiobook != null) {
                audiobooks.add(audiobook)
            }
        }

        val map: MutableMap<Guid, Audiobook> = LinkedHashMap()
        for (audiobook in audiobooks) {
            map[audiobook.guid] = audiobook
        }

        // Positions are loaded and cover files migrated on the file-system thread before the books
        // are posted to the main thread.
        playingPositionPersister!!.loadPositions()
        migrations?.migrateGuidCoverFilesToUrlHashCoverFiles(albums)
        mainThreadExecutor.execute {
            hasLoadedBooks = true
            // Books already in the map are kept; putAll overwrites any entry with the same guid.
            if (books.isNotEmpty()) {
                Log.warn { loadedPreviouslyMessage() }
            }
            books.putAll(map)
            // The load runs at most once, so the subject is completed at most once.
            audiobookLoadingCompletedSubject.onSuccess(Unit)
        }
    }

    private fun loadedPreviouslyMessage(): String {
        return "Books have been loaded previously"
    }

    fun addPlayerAnalyticsEventListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        playerAnalyticsEventListeners.addListener(playerAnalyticsEventListener)
    }

    fun addPlayerEventListener(playerEventListener: PlayerEventListener) {
        playerEventListeners.add(playerEventListener)
    }

    fun audiobook(guid: Guid): Audiobook? {
        return books.get(guid)
    }

    /**
     * Returns the existing player if it is for the same book and not invalidated, and then ignores
     * position and metadata. Otherwise it invalidates that player and builds a new one. In that
     * case metadata must be non-null, or check throws IllegalStateException.
     */
    fun audiobookPlayer(
        audiobook: Audiobook,
        position: Position? = null,
        metadata: PlaybackMetadata? = null
    ): AudiobookPlayer {
        if (audiobookPlayer != null) {
            if (audiobookPlayer!!.audiobook?.guid != audiobook.guid || audiobookPlayer!!.invalidated) {
                Log.debug { "Book has changed, invalidating existing player" }
                audiobookPlayer?.invalidate()
                audiobookPlayer = null
            } else {
                Log.debug { "Book hasn't changed, returning existing player" }
                return audiobookPlayer!!
            }
        }
        Log.debug { "Creating player for book: " + audiobook.guid }
        check(metadata != null)
        val player = AudiobookPlayer(this, context, audiobook, position, metadata)
        // The wrapper passes this player's events to playerEventListenerForwarder, which fans them
        // out to the listeners added through addPlayerEventListener.
        player.addListener(
            AudiobookPlayerListener(player, playerEventListenerForwarder)
        )
        audiobookPlayer = player
        return player
    }

    fun closeAudiobookIfOpen() {
        audiobookPlayer?.invalidate()
        audiobookPlayer = null
    }

    /**
     * Returns null and logs if loading from disk has not finished or the guid is already taken.
     * Otherwise the new book goes at the end of the map.
     */
    fun createAudiobook(guid: Guid): Audiobook? {
        if (!hasLoadedBooks) {
            Log.error("Cannot create books before books have been loaded from disk")
            return null
        }
        if (audiobook(guid) != null) {
            Log.error("Book with guid '" + guid + "' exists already.")
            return null
        }
        val audiobook: Audiobook = audiobookFactory.newAudiobook(guid)
        books[guid] = audiobook
        return audiobook
    }

    fun hasAudiobookPlayer(audiobook: Audiobook): Boolean {
        // The value is copied into a local so the smart cast holds across all three checks.
        val localAudiobookPlayer: AudiobookPlayer? = audiobookPlayer
        return localAudiobookPlayer != null && localAudiobookPlayer.audiobook?.guid == audiobook.guid && !localAudiobookPlayer.invalidated
    }

    /**
     * Looks the position up by the guid's string form; the result arrives through the callback,
     * not as a return value.
     */
    fun playingPositionForAudiobook(guid: Guid, positionCallback: (Position?) -> Unit) {
        playingPositionPersister!!.readStoredPosition(guid.toString(), positionCallback)
    }

    fun playingPositionsForAudiobook(
        guids: List<Guid>,
        positionsCallback: (Map<Guid, Position>) -> Unit
    ) {
        playingPositionPersister!!.readStoredPositions(guids, positionsCallback)
    }

    fun removePlayerAnalyticsEventListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        playerAnalyticsEventListeners.removeListener(playerAnalyticsEventListener)
    }

    fun removePlayerEventListener(playerEventListener: PlayerEventListener) {
        playerEventListeners.remove(playerEventListener)
    }

    fun setAnalyticsExtraAttributes(attributes: Map<String, Any>?) {
        playerAnalyticsEventListeners.setAnalyticsExtraAttributes(attributes)
    }
}
