/*
 * Keeps the in-memory index of books by guid and their reading positions, backed by one directory
 * per book and a positions.json file under the root. Disk scans and file writes are queued on
 * fileSystemExecutor, and their results come back through mainExecutor along with every callback.
 * Positions load lazily by two routes: withPositions reads them on the file executor, while
 * positionMap reads them on the calling thread. Each change rewrites the whole positions file. The
 * open reader activity is tracked weakly, so closeBookIfOpen can finish it.
 */
package fi.selbenix.booklibraryui.books

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.gson.reflect.TypeToken
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The EPUB books on disk, one directory each under [rootDirectory], and their stored reading
 * positions. Callbacks run on the main thread.
 */
class Library internal constructor(
    private val rootDirectory: File,
    private val mainExecutor: Executor,
    private val fileSystemExecutor: Executor,
    private val downloadExecutor: Executor,
) {
    /**
     * Insertion order is kept, so books lists them in the order they were found on disk or
     * created.
     */
    private val booksByGuid = LinkedHashMap<Guid, Book>()
    private val listeners = mutableListOf<() -> Unit>()
    private val readingUiEventListeners = LinkedHashSet<ReaderUiEventListener>()
    private val positionsFile = File(rootDirectory, "positions.json")
    /**
     * Null until first loaded; after that it is the single copy that all reads and writes use.
     */
    private var positions: MutableMap<String, PositionMarker>? = null
    /**
     * Held weakly so a destroyed reader can still be collected.
     */
    private var openReader: WeakReference<Activity>? = null
    private var hasStartedLoading = false

    var analyticsExtraAttributes: Map<String, Any>? = null
        private set
    var syncedReadingPositionProvider: SyncedReadingPositionProvider? = null
        private set

    /**
     * Returns a copy, so callers can iterate while books are added or deleted.
     */
    val books: Collection<Book>
        get() = booksByGuid.values.toList()

    /** [listener] is called each time the books have been loaded from disk. */
    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun startLoadingBooksFromDisk() {
        // Later calls do not scan again; they only run the listeners again with the books already
        // known.
        if (hasStartedLoading) {
            mainExecutor.execute { listeners.toList().forEach { it() } }
            return
        }
        hasStartedLoading = true
        fileSystemExecutor.execute {
            rootDirectory.mkdirs()
            // Only subdirectories whose names Guid.newGuid accepts become books. A null listFiles
            // result gives an empty list.
            val found = rootDirectory.listFiles()
                ?.filter { it.isDirectory }
                ?.mapNotNull { dir -> Guid.newGuid(dir.name)?.let { Book(it, dir, downloadExecutor) } }
                .orEmpty()
            // Titles are read here, off the main thread, for downloaded books only.
            found.forEach { book -> if (book.diskState == Book.DiskState.DOWNLOADED) book.title = EpubTitle.read(book.bookFile) }
            val stored = loadPositions()
            mainExecutor.execute {
                // putIfAbsent lets a book made by createBook during the scan keep its own
                // instance.
                found.forEach { booksByGuid.putIfAbsent(it.guid, it) }
                // Positions already loaded in memory, possibly with changes, win over this read.
                if (positions == null) positions = stored
                // Iterates over a copy, so a listener may add further listeners while being
                // called.
                listeners.toList().forEach { it() }
            }
        }
    }

    fun getBook(guid: Guid): Book? = booksByGuid[guid]

    /** A new, empty book; null when one with [guid] exists. */
    fun createBook(guid: Guid): Book? {
        if (booksByGuid.containsKey(guid)) {
            Log.error("Book with guid '$guid' exists already.")
            return null
        }
        // The directory is not created here; startDownload creates it.
        return Book(guid, File(rootDirectory, guid.toString()), downloadExecutor).also { booksByGuid[guid] = it }
    }

    fun deleteBook(book: Book) {
        // Stopping only raises the flag, while the directory delete is queued on the file
        // executor.
        book.stopLoading()
        booksByGuid.remove(book.guid)
        positionMap().remove(book.guid.toString())
        savePositions()
        fileSystemExecutor.execute { Helpers.deleteDirectory(book.directory) }
    }

    fun readingPositionForBook(guid: Guid, callback: (PositionMarker?) -> Unit) {
        // The callback runs on mainExecutor whether or not positions were already loaded.
        withPositions { callback(it[guid.toString()]) }
    }

    /**
     * Guids with no stored position are left out of the map, and repeated guids collapse into one
     * entry.
     */
    fun readingPositionsForBook(guids: List<Guid>, callback: ReadStoredPositionsCallback) {
        withPositions { stored ->
            callback.onPositions(guids.mapNotNull { guid -> stored[guid.toString()]?.let { guid to it } }.toMap())
        }
    }

    /** Stores where [book] is being read; the reader calls this as pages change and on close. */
    fun storeReadingPosition(book: Book, marker: PositionMarker) {
        // If positions were never loaded, positionMap reads the file synchronously on this thread
        // first.
        positionMap()[book.guid.toString()] = marker
        savePositions()
    }

    fun addReadingUiEventListener(listener: ReaderUiEventListener) {
        readingUiEventListeners.add(listener)
    }

    fun removeReadingUiEventListener(listener: ReaderUiEventListener) {
        readingUiEventListeners.remove(listener)
    }

    /** Hands a reader event to every reading UI listener. */
    fun notifyReadingUiEvent(event: (ReaderUiEventListener) -> Unit) {
        // Iterates over a copy, so a listener may remove itself during the event.
        readingUiEventListeners.toList().forEach(event)
    }

    fun setAnalyticsExtraAttributes(extras: Map<String, Any>?) {
        analyticsExtraAttributes = extras
    }

    fun setSyncedReadingPositionProvider(provider: SyncedReadingPositionProvider) {
        syncedReadingPositionProvider = provider
    }

    /** The reader's intent for a downloaded book; null while it can't be shown. */
    fun readerIntent(context: Context, book: Book): Intent? =
        if (book.presentationState == Book.PresentationState.PRESENTABLE) {
            Intent(context, EpubReaderActivity::class.java).putExtra(EpubReaderActivity.EXTRA_GUID, book.guid.toString())
        } else {
            null
        }

    internal fun readerOpened(activity: Activity) {
        openReader = WeakReference(activity)
    }

    internal fun readerClosed(activity: Activity) {
        // The identity check stops an older reader closing late from clearing a newer reader's
        // reference.
        if (openReader?.get() === activity) openReader = null
    }

    fun closeBookIfOpen() {
        openReader?.get()?.finish()
        openReader = null
    }

    private fun withPositions(block: (Map<String, PositionMarker>) -> Unit) {
        // Even from memory, the block is posted to mainExecutor, so the caller always gets the
        // result asynchronously.
        positions?.let { stored -> mainExecutor.execute { block(stored) }; return }
        fileSystemExecutor.execute {
            val stored = loadPositions()
            mainExecutor.execute {
                if (positions == null) positions = stored
                block(positions!!)
            }
        }
    }

    /**
     * Synchronous: it reads the file on the calling thread the first time.
     */
    private fun positionMap(): MutableMap<String, PositionMarker> =
        positions ?: loadPositions().also { positions = it }

    private fun loadPositions(): MutableMap<String, PositionMarker> {
        // A missing file gives an empty map; malformed JSON is logged and also gives an empty map.
        val text = Helpers.loadStringFromDisk(positionsFile) ?: return mutableMapOf()
        return try {
            GsonProvider.defaultGson.fromJson<MutableMap<String, PositionMarker>>(
                text,
                object : TypeToken<MutableMap<String, PositionMarker>>() {}.type,
            ) ?: mutableMapOf()
        } catch (e: Exception) {
            Log.warn(e)
            mutableMapOf()
        }
    }

    private fun savePositions() {
        // The JSON is built now from a snapshot, and only the file write is deferred to the file
        // executor.
        val text = GsonProvider.defaultGson.toJson(positionMap().toMap())
        fileSystemExecutor.execute {
            rootDirectory.mkdirs()
            Helpers.saveStringToDisk(positionsFile, text)
        }
    }
}

/** Makes the app's one EPUB [Library]. */
object LibraryProvider {
    /**
     * Volatile together with the second null check inside synchronized makes concurrent first
     * calls create only one Library.
     */
    @Volatile private var library: Library? = null

    @Suppress("UNUSED_PARAMETER")
    fun initializeLibrary(context: Context, adManager: AdManager): Library =
        library ?: synchronized(this) {
            library ?: Library(
                File(context.filesDir, "richie-books"),
                ExecutorPool.uiExecutor,
                ExecutorPool.fsExecutor,
                Executors.newSingleThreadExecutor(),
            ).also { library = it }
        }

    /** The library made by [initializeLibrary], if any (the reader looks books up here). */
    val current: Library?
        get() = library
}
