/*
 * Manages one book's files and its download. A fresh start records the version and URL in
 * info.properties, then load runs fetch on the executor, which streams the body into
 * book.epub.part and resumes with an HTTP range. Next, decrypt turns the part file into book.epub
 * and reads its title. Disk state comes only from which files exist, so it survives restarts.
 * loadingState is non-null from the moment a load begins until a final post clears it, and
 * listener callbacks arrive through the main-thread handler. stopLoading only raises a flag that
 * the copy loop polls.
 */
package fi.selbenix.booklibraryui.books

import android.os.Handler
import android.os.Looper
import android.util.Base64
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One EPUB book of the [Library], kept in its own directory: the downloaded (encrypted) file while
 * loading, the readable book once done, and a small file with the version and URL it came from.
 * Listener callbacks run on the main thread.
 */
class Book internal constructor(
    val guid: Guid,
    internal val directory: File,
    private val executor: Executor,
) {
    /**
     * Not stored anywhere; diskState derives it each time from the files present.
     */
    enum class DiskState {
        UNDOWNLOADED,
        PARTIALLY_DOWNLOADED,
        DOWNLOADED,
    }

    /**
     * PRESENTABLE exactly when diskState is DOWNLOADED.
     */
    enum class PresentationState {
        UNPRESENTABLE,
        PRESENTABLE,
    }

    /** Bytes loaded so far, of [totalBytes] (-1 while unknown). */
    data class LoadingState(val bytesDownloaded: Long, val totalBytes: Long)

    interface Listener {
        fun onChangedPresentationState()

        fun onChangedDiskState()

        fun onChangedLoadingState()

        fun onSucceededLoading()

        fun onFailedLoading(error: Exception)

        fun onStoppedLoading()
    }

    /**
     * Every progress update, the clearing of loadingState and every listener call after a load
     * starts go through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: Listener? = null
    /**
     * Written by stopLoading on the caller's thread and read by the download thread in fetch;
     * volatile makes the write visible between reads.
     */
    @Volatile private var stopRequested = false

    /**
     * While this is set, startDownload and continueDownload refuse to begin; while it is null,
     * stopLoading does nothing.
     */
    var loadingState: LoadingState? = null
        private set

    internal val bookFile: File get() = File(directory, "book.epub")
    private val partFile: File get() = File(directory, "book.epub.part")
    private val infoFile: File get() = File(directory, "info.properties")

    /** The title the reader shows: the book's dc:title when it has one. */
    var title: String? = null
        internal set

    val version: Int?
        get() = readInfo()?.getProperty("version")?.toIntOrNull()

    /**
     * The order matters: info.properties remains after a finished load, so book.epub must be
     * checked first. A directory with neither file reads as UNDOWNLOADED.
     */
    val diskState: DiskState
        get() = when {
            bookFile.exists() -> DiskState.DOWNLOADED
            infoFile.exists() -> DiskState.PARTIALLY_DOWNLOADED
            else -> DiskState.UNDOWNLOADED
        }

    val presentationState: PresentationState
        get() = if (diskState == DiskState.DOWNLOADED) PresentationState.PRESENTABLE else PresentationState.UNPRESENTABLE

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** Starts loading the book from [url]; [key] and [iv] (base64) decrypt it (AES/CBC) once loaded. */
    fun startDownload(url: URL, version: Int, key: String?, iv: String?) {
        // A second start during a load is logged and ignored rather than queued.
        if (loadingState != null) {
            Log.warn { "Book $guid is already loading" }
            return
        }
        // Writing the version and URL before any bytes arrive means an interrupted download still
        // reads as PARTIALLY_DOWNLOADED, and continueDownload can find the URL later.
        directory.mkdirs()
        val info = java.util.Properties()
        info.setProperty("version", version.toString())
        info.setProperty("url", url.toString())
        infoFile.outputStream().use { info.store(it, null) }
        // A fresh start discards earlier partial bytes, so fetch sees offset 0 and sends no Range
        // header.
        partFile.delete()
        load(url, key, iv)
    }

    /** Goes on loading a partly loaded book from where it stopped. */
    fun continueDownload(key: String?, iv: String?) {
        if (loadingState != null) {
            Log.warn { "Book $guid is already loading" }
            return
        }
        // With no info file, or no url in it, there is nothing to resume. The failure reaches the
        // listener on the main thread instead of being thrown, and loadingState stays null.
        val url = readInfo()?.getProperty("url")?.let { URL(it) } ?: run {
            post { listener?.onFailedLoading(IOException("Nothing to continue for $guid")) }
            return
        }
        load(url, key, iv)
    }

    /**
     * Stopping is only requested here. The loop checks before each read, so at most one more
     * buffer is written, and onStoppedLoading follows. The part file is kept, so continueDownload
     * resumes from its length.
     */
    fun stopLoading() {
        if (loadingState == null) return
        stopRequested = true
    }

    private fun load(url: URL, key: String?, iv: String?) {
        // Reset so that a stop requested during an earlier load does not end this one.
        stopRequested = false
        // Progress starts from the bytes already on disk, for example 40960 after a stopped load,
        // with the total unknown (-1) until the server answers.
        loadingState = LoadingState(partFile.length(), -1)
        post { listener?.onChangedDiskState(); listener?.onChangedLoadingState() }
        executor.execute {
            try {
                val done = fetch(url)
                if (!done) {
                    post {
                        loadingState = null
                        listener?.onChangedLoadingState()
                        listener?.onStoppedLoading()
                    }
                    return@execute
                }
                // Runs on the executor thread as well. A bad key or a failed rename throws into
                // the catch below and becomes onFailedLoading.
                decrypt(key, iv)
                // Clearing the state and firing callbacks in one post keeps the order: disk,
                // loading, presentation, then success.
                post {
                    loadingState = null
                    listener?.onChangedDiskState()
                    listener?.onChangedLoadingState()
                    listener?.onChangedPresentationState()
                    listener?.onSucceededLoading()
                }
            } catch (e: Exception) {
                Log.warn(e)
                // The part file and info file stay, so after a failure the book reads as
                // PARTIALLY_DOWNLOADED and can be continued.
                post {
                    loadingState = null
                    listener?.onChangedLoadingState()
                    listener?.onFailedLoading(e)
                }
            }
        }
    }

    /** Loads into the part file, resuming with a range request; false when stopped. */
    private fun fetch(url: URL): Boolean {
        // The resume point is simply the current size of the part file.
        val offset = partFile.length()
        val connection = url.openConnection() as HttpURLConnection
        try {
            // An open-ended range asks for everything from offset to the end.
            if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
            val status = connection.responseCode
            // Any non-2xx answer, such as 416 for a range past the end, becomes an IOException
            // that load reports as a failure.
            if (status !in 200..299) throw IOException("HTTP $status for $url")
            // Only 206 means the range was honoured. A 200 carries the whole body, so the part
            // file is overwritten from the start and loaded restarts at 0.
            val append = status == 206
            // With 40960 bytes on disk and a 206 whose Content-Length is 59040, the total is
            // 100000. A 200 with Content-Length 100000 gives 100000, and an unknown length stays
            // -1.
            val total = connection.contentLengthLong.let { if (it < 0) -1 else if (append) it + offset else it }
            var loaded = if (append) offset else 0L
            connection.inputStream.use { input ->
                java.io.FileOutputStream(partFile, append).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        // Returning from inside both use blocks closes the streams, and the
                        // finally block disconnects.
                        if (stopRequested) return false
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        loaded += read
                        // A new immutable state is built per 16 KiB buffer and posted, so the main
                        // thread never reads the changing counter.
                        val state = LoadingState(loaded, total)
                        post {
                            // Applied only while a load is marked in progress; a progress post
                            // that runs when loadingState is null is dropped.
                            if (loadingState != null) {
                                loadingState = state
                                listener?.onChangedLoadingState()
                            }
                        }
                    }
                }
            }
            return true
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Writes into book.epub.tmp and then renames it, so book.epub, which marks DOWNLOADED, appears
     * only once it is complete.
     */
    private fun decrypt(key: String?, iv: String?) {
        val target = File(directory, "book.epub.tmp")
        // Decrypts only when both key and iv are given; otherwise the part file is copied
        // unchanged.
        if (key != null && iv != null) {
            // The decoded key length decides the AES variant (16, 24 or 32 bytes); PKCS5 padding
            // is stripped when the stream ends.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"),
                IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)),
            )
            CipherInputStream(partFile.inputStream(), cipher).use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
        } else {
            partFile.copyTo(target, overwrite = true)
        }
        // renameTo reports failure by returning false, so it is turned into an exception here. The
        // part file is deleted only after the rename succeeds.
        if (!target.renameTo(bookFile)) throw IOException("Could not store $bookFile")
        partFile.delete()
        // Read on the download thread; null when the book has no dc:title or cannot be opened.
        title = EpubTitle.read(bookFile)
    }

    /**
     * Reads the file fresh on each call; with no info file, version is also null.
     */
    private fun readInfo(): java.util.Properties? =
        infoFile.takeIf { it.exists() }?.let { file ->
            java.util.Properties().also { props -> file.inputStream().use { props.load(it) } }
        }

    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    override fun toString(): String = "Book($guid, $diskState)"
}

/** Reads a book's dc:title from its OPF package document. */
internal object EpubTitle {
    /**
     * Takes the first zip entry ending in ".opf" and the first dc:title in it, keeping the text up
     * to the next '<' and trimming it. For example, <dc:title id="t"> Moby Dick </dc:title> gives
     * "Moby Dick". Any error, such as a file that is not a zip, is logged and returns null.
     */
    fun read(file: File): String? =
        try {
            java.util.zip.ZipFile(file).use { zip ->
                val opf = zip.entries().asSequence().firstOrNull { it.name.endsWith(".opf") } ?: return null
                val text = zip.getInputStream(opf).bufferedReader().readText()
                Regex("<dc:title[^>]*>([^<]*)</dc:title>").find(text)?.groupValues?.get(1)?.trim()
            }
        } catch (e: Exception) {
            Log.warn(e)
            null
        }
}
