/*
 * Runs each issue download as a chain of asynchronous steps: an access check, the download info
 * request, the archive download to a partial file, and the metadata download to memory. Decrypting
 * and unzipping then run on the file executor. One local finish function per download ends every
 * path: it updates the catalog, tells the listeners, sends local broadcasts and calls the caller's
 * completion. The running map holds each download from its start until finish and lets
 * cancelDownload reach the step in flight. configure must be called before downloading or
 * deleting, because the lateinit fields are read on those paths.
 */
package fi.selbenix.editions.internal.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.format.Formatter
import android.util.Base64
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.entitlements.DistDownloadInfo
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoNetworkGateway
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProvider
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.io.FileInputStream
import java.util.Date
import java.util.UUID
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Downloads an issue the user may read: its download info (archive and metadata URLs and the
 * archive's key), the encrypted archive with progress broadcasts, then decrypts and unpacks it into
 * the issue's folder (DataStorage.issuesCacheDir/GUID) and marks it ready in the catalog.
 */
object IssueDownloader {

    /** Analytics of a download's steps; the values describe the issue. */
    interface EventListener {
        fun onDownloadBegan(contentValues: ContentValues)
        fun onDownloadCancelled(contentValues: ContentValues)
        fun onDownloadCompleted(contentValues: ContentValues, duration: Long)
        fun onDownloadFailed(contentValues: ContentValues)
        fun onDownloadResumed(contentValues: ContentValues)
        fun onDownloadedIssueIsReadyToRead(contentValues: ContentValues)
        fun onProcessingCompleted(contentValues: ContentValues)
        fun onProcessingResumed(contentValues: ContentValues)
        fun onProcessingStopped(contentValues: ContentValues)
    }

    enum class Result {
        DOWNLOADED,
        /** The user may not read this issue; nothing was downloaded. */
        NO_ACCESS,
        CANCELLED,
        FAILED,
    }

    /**
     * Each broadcast carries the issue UUID as a string under EXTRA_UUID; progress broadcasts also
     * carry a percentage and a speed text.
     */
    const val ACTION_DOWNLOAD_STARTING = "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING"
    const val ACTION_DOWNLOAD_PROGRESS_CHANGE = "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE"
    const val ACTION_DOWNLOAD_COMPLETED = "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED"
    const val ACTION_ISSUE_READY = "fi.selbenix.maggio.library.intent.action.ISSUE_READY"
    const val ACTION_ISSUE_OPEN_FAILED = "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED"
    const val ACTION_PAUSE = "fi.selbenix.maggio.library.intent.action.PAUSE"
    const val EXTRA_UUID = "fi.selbenix.maggio.library.intent.extra.UUID"
    const val EXTRA_PROGRESS = "fi.selbenix.maggio.library.intent.extra.PROGRESS"
    const val EXTRA_DOWNLOAD_SPEED_STRING = "fi.selbenix.maggio.library.intent.extra.DOWNLOAD_SPEED_STRING"

    /** The marker file AllIssuesLoader looks for in an issue folder. */
    const val READY_MARKER = "readyToBePreparedForPresentation"
    /**
     * The downloaded metadata bytes are written under this name in the issue folder.
     */
    const val METADATA_FILENAME = "metadata.json"

    /**
     * A sibling of the issues cache dir; each partial archive is named GUID.archive inside it.
     */
    private const val PARTIAL_DIR = "IssueDownloads"

    private lateinit var context: Context
    private lateinit var issueCatalog: IssueCatalog
    private lateinit var appdataNetworking: AppdataNetworking
    private lateinit var storageLocationProvider: () -> StorageOption
    private var accessProvider: IssueAccessInformationProvider? = null
    private var downloadInfoProvider: DistDownloadInfoProvider? = null

    /**
     * Iterated over a copy, so a listener may add or remove listeners from inside a callback.
     */
    private val listeners = mutableSetOf<EventListener>()
    /**
     * Holds an entry from the start of a download until finish; the duplicate check, isDownloading
     * and cancelDownload all use it.
     */
    private val running = mutableMapOf<UUID, RunningDownload>()

    /**
     * urlDownload is the request in flight, first the archive and then the metadata. The cancelled
     * flag is checked when each step completes, so a cancel between steps still ends as CANCELLED.
     */
    private class RunningDownload(val entry: CatalogEntry) {
        var urlDownload: URLDownload? = null
        var cancelled = false
    }

    internal fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        appdataNetworking: AppdataNetworking,
        accessProvider: IssueAccessInformationProvider?,
        downloadInfoProvider: DistDownloadInfoProvider?,
        storageLocationProvider: () -> StorageOption,
    ) {
        // Keeps the application context when there is one, so this object does not hold on to the
        // context it was given.
        this.context = context.applicationContext ?: context
        this.issueCatalog = issueCatalog
        this.appdataNetworking = appdataNetworking
        this.accessProvider = accessProvider
        this.downloadInfoProvider = downloadInfoProvider
        this.storageLocationProvider = storageLocationProvider
    }

    fun addEventListener(listener: EventListener) {
        listeners.add(listener)
    }

    fun removeEventListener(listener: EventListener) {
        listeners.remove(listener)
    }

    fun isDownloading(issueId: UUID): Boolean = running.containsKey(issueId)

    /**
     * Starts downloading [entry] unless it is already on its way; [completion] runs on the main
     * thread. An issue the access provider says the user may not read is refused at once.
     */
    fun downloadIssue(entry: CatalogEntry, completion: ((Result) -> Unit)? = null) {
        // Already running: returns without calling completion.
        if (running.containsKey(entry.uuid)) {
            return
        }
        // Only an explicit NO_ACCESS refuses; no provider or UNKNOWN goes on. A refused issue is
        // never added to running and gets no listener events.
        if (accessProvider?.accessToIssue(entry) == IssueAccess.NO_ACCESS) {
            broadcast(ACTION_ISSUE_OPEN_FAILED, entry.uuid)
            completion?.invoke(Result.NO_ACCESS)
            return
        }
        val infoProvider = downloadInfoProvider
        // Without a download info provider, the download fails at once with no listener events or
        // broadcast.
        if (infoProvider == null) {
            Log.warn("issue downloads are not configured")
            completion?.invoke(Result.FAILED)
            return
        }
        // Registered before any asynchronous work, so a cancel during the info request is seen.
        val downloadState = RunningDownload(entry)
        running[entry.uuid] = downloadState
        val values = contentValues(entry)
        // The duration reported to onDownloadCompleted counts from here, so it includes the info
        // request, both downloads and the unpacking.
        val startTime = System.currentTimeMillis()
        listeners.toList().forEach { it.onDownloadBegan(values) }
        broadcast(ACTION_DOWNLOAD_STARTING, entry.uuid)

        // Removes the running entry before completion runs, so the completion may start a new
        // download of the same issue. DOWNLOADED marks the issue on disk and ready, with the
        // current time as its date.
        fun finish(result: Result) {
            running.remove(entry.uuid)
            when (result) {
                Result.DOWNLOADED -> {
                    issueCatalog.updateOnDiskStateForIssue(entry.uuid, true, true, Date())
                    listeners.toList().forEach {
                        it.onDownloadCompleted(values, System.currentTimeMillis() - startTime)
                        it.onProcessingCompleted(values)
                        it.onDownloadedIssueIsReadyToRead(values)
                    }
                    broadcast(ACTION_DOWNLOAD_COMPLETED, entry.uuid)
                    broadcast(ACTION_ISSUE_READY, entry.uuid)
                }
                Result.CANCELLED -> {
                    listeners.toList().forEach { it.onDownloadCancelled(values) }
                    broadcast(ACTION_PAUSE, entry.uuid)
                }
                Result.NO_ACCESS, Result.FAILED -> {
                    listeners.toList().forEach { it.onDownloadFailed(values) }
                    broadcast(ACTION_ISSUE_OPEN_FAILED, entry.uuid)
                }
            }
            completion?.invoke(result)
        }

        // A cancel is checked first, so it wins even when info arrived.
        infoProvider.downloadInfo(entry.guid, entry.isAvailableFree) { info, exception, error ->
            when {
                downloadState.cancelled -> finish(Result.CANCELLED)
                info != null -> downloadArchive(downloadState, info, ::finish)
                // Only NO_ENTITLEMENTS becomes NO_ACCESS; any other missing info becomes FAILED.
                error == DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS -> finish(Result.NO_ACCESS)
                else -> {
                    Log.warn("no download info for issue ${entry.guid}", exception)
                    finish(Result.FAILED)
                }
            }
        }
    }

    /** Stops a running download; its partial archive is kept for a later resume. */
    fun cancelDownload(issueId: UUID) {
        // No-op when not running. The flag and the cancelled request make the current step finish
        // as CANCELLED; finish itself runs from that step's callback, not here.
        val downloadState = running[issueId] ?: return
        downloadState.cancelled = true
        downloadState.urlDownload?.cancel()
    }

    /** Stops every running download (see [cancelDownload]). */
    fun cancelAllDownloads() {
        // Iterates a copy of the keys, so the map may change while the cancels run.
        running.keys.toList().forEach { cancelDownload(it) }
    }

    /** Removes a downloaded issue's folder and marks it as not on disk. */
    fun deleteIssue(issueId: UUID) {
        // The folder is named by the catalog GUID, or by the UUID string when the issue is not in
        // the catalog. The issue is marked not on disk even when no folder existed; the partial
        // archive is left in place.
        cancelDownload(issueId)
        val cacheDir = DataStorage.issuesCacheDir(context, storageLocationProvider())
        val issueDir = cacheDir?.let { File(it, issueCatalog.issue(issueId)?.guid ?: issueId.toString()) }
        if (issueDir != null && issueDir.exists()) {
            Helpers.deleteDirectory(issueDir)
        }
        issueCatalog.updateOnDiskStateForIssue(issueId, false, false, null)
    }

    /**
     * Removes what a download of the issue [guid] left behind: its partial archive, kept for a
     * resume. (The ads shown in issues are kept by the [adManager] itself, not with the issue.)
     */
    @Suppress("UNUSED_PARAMETER")
    fun cleanIssueDownloadDir(context: Context, guid: String, adManager: AdManager?) {
        // Same path that downloadArchive writes to; nothing is removed when there is no cache dir.
        val cacheDir = DataStorage.issuesCacheDir(context, storageLocationProvider()) ?: return
        File(File(cacheDir.parentFile, PARTIAL_DIR), "$guid.archive").delete()
    }

    private fun downloadArchive(downloadState: RunningDownload, info: DistDownloadInfo, finish: (Result) -> Unit) {
        val entry = downloadState.entry
        val cacheDir = DataStorage.issuesCacheDir(context, storageLocationProvider())
        if (cacheDir == null) {
            finish(Result.FAILED)
            return
        }
        // The partial directory is created if missing.
        val partialDir = File(cacheDir.parentFile, PARTIAL_DIR).apply { mkdirs() }
        val archiveFile = File(partialDir, "${entry.guid}.archive")
        val download = appdataNetworking.downloadToFile(info.archiveUrl, archiveFile)
        downloadState.urlDownload = download
        val started = SystemClock.elapsedRealtime()
        download.listener = object : URLDownload.Listener() {
            override fun onProgress(download: URLDownload, receivedLength: Long, expectedLength: Long) {
                // An unknown length (0 or less) sends no progress. With 2,500,000 of 10,000,000
                // bytes after 2,000 ms, progress is 25 and the speed is 1,250,000 bytes per
                // second; the elapsed time is at least 1 ms, so the division never gets a zero.
                if (expectedLength > 0) {
                    val progress = (receivedLength * 100 / expectedLength).toInt().coerceIn(0, 100)
                    val bytesPerSecond = receivedLength * 1000 / (SystemClock.elapsedRealtime() - started).coerceAtLeast(1)
                    broadcast(ACTION_DOWNLOAD_PROGRESS_CHANGE, entry.uuid) {
                        putExtra(EXTRA_PROGRESS, progress)
                        putExtra(EXTRA_DOWNLOAD_SPEED_STRING, Formatter.formatShortFileSize(context, bytesPerSecond) + "/s")
                    }
                }
            }

            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                when {
                    // A cancel wins over success. Status / 100 != 2 rejects anything outside
                    // 200–299, so 206 passes and 304 fails.
                    downloadState.cancelled || download.isCanceled -> finish(Result.CANCELLED)
                    !success || download.httpStatusCode / 100 != 2 -> {
                        Log.warn("issue archive download failed: ${download.httpStatusCode}", e)
                        finish(Result.FAILED)
                    }
                    else -> downloadMetadata(downloadState, info, archiveFile, File(cacheDir, entry.guid), finish)
                }
            }
        }
        appdataNetworking.queueDownload(download, true)
    }

    private fun downloadMetadata(
        downloadState: RunningDownload,
        info: DistDownloadInfo,
        archiveFile: File,
        issueDir: File,
        finish: (Result) -> Unit,
    ) {
        // The metadata is kept in memory and written during unpacking; it replaces urlDownload, so
        // a cancel reaches this request.
        val download = appdataNetworking.downloadToMemory(info.metadataUrl)
        downloadState.urlDownload = download
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                if (downloadState.cancelled || download.isCanceled) {
                    finish(Result.CANCELLED)
                    return
                }
                val metadata = download.downloadedBytes
                if (!success || download.httpStatusCode / 100 != 2) {
                    Log.warn("issue metadata download failed: ${download.httpStatusCode}", e)
                    finish(Result.FAILED)
                    return
                }
                // Unpacking reads and writes files, so it runs on the file executor, and finish is
                // posted back to the UI thread.
                ExecutorPool.fsExecutor.execute {
                    val unpacked = try {
                        unpack(archiveFile, info, metadata, issueDir)
                        true
                    } catch (exception: Exception) {
                        Log.warn("could not unpack issue ${downloadState.entry.guid}", exception)
                        // Removes the staging folder; the downloaded archive stays.
                        Helpers.deleteDirectory(File(issueDir.parentFile, issueDir.name + ".unpacking"))
                        false
                    }
                    UiThreadExecutor.execute { finish(if (unpacked) Result.DOWNLOADED else Result.FAILED) }
                }
            }
        }
        appdataNetworking.queueDownload(download, true)
    }

    /** Decrypts the archive (AES/CBC, base64 key and iv) and unzips it into [issueDir]. */
    private fun unpack(archiveFile: File, info: DistDownloadInfo, metadata: ByteArray, issueDir: File) {
        // Uses info.iv, or else dataIv; when both are missing the exception ends the download as
        // FAILED.
        val iv = info.iv ?: info.dataIv ?: throw IllegalArgumentException("download info has no iv")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key and the iv are base64-decoded, and the archive is decrypted as AES in CBC mode
        // with PKCS5 padding while it is read.
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(Base64.decode(info.decryptKey, Base64.DEFAULT), "AES"),
            IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)),
        )
        // Staging folder next to the final one, cleared first in case an earlier attempt left one
        // behind.
        val unpackDir = File(issueDir.parentFile, issueDir.name + ".unpacking")
        Helpers.deleteDirectory(unpackDir)
        unpackDir.mkdirs()
        // Each entry is resolved to a canonical path that must lie under this root plus a
        // separator. An entry like "../x" throws SecurityException, and the download ends as
        // FAILED.
        val root = unpackDir.canonicalFile
        ZipInputStream(CipherInputStream(FileInputStream(archiveFile), cipher)).use { zip ->
            while (true) {
                val zipEntry = zip.nextEntry ?: break
                val target = File(unpackDir, zipEntry.name).canonicalFile
                if (!target.path.startsWith(root.path + File.separator)) {
                    throw SecurityException("archive entry outside the issue folder: ${zipEntry.name}")
                }
                if (zipEntry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zip.copyTo(it) }
                }
            }
        }
        // The metadata and the ready marker are written only after every entry is unzipped, so the
        // marker exists only in a complete folder.
        File(unpackDir, METADATA_FILENAME).writeBytes(metadata)
        File(unpackDir, READY_MARKER).createNewFile()
        // The old folder is removed, then the staging folder is renamed into its place; a failed
        // rename throws, so the download ends as FAILED.
        Helpers.deleteDirectory(issueDir)
        if (!unpackDir.renameTo(issueDir)) {
            throw IllegalStateException("could not move the unpacked issue into place")
        }
        // Deleted only after a successful move, so a failed unpack leaves the archive on disk.
        archiveFile.delete()
    }

    /**
     * Describes the issue to the EventListener callbacks by GUID, name, product tag, product name
     * and publish date string.
     */
    private fun contentValues(entry: CatalogEntry): ContentValues = ContentValues().apply {
        put("guid", entry.guid)
        put("name", entry.name)
        put("product_tag", entry.productTag)
        put("product_name", entry.productName)
        put("published_at", entry.publishDateString)
    }

    /**
     * The extras are applied at once on the calling thread, while sending is posted to the UI
     * thread.
     */
    private fun broadcast(action: String, issueId: UUID, extras: Intent.() -> Unit = {}) {
        val intent = Intent(action).putExtra(EXTRA_UUID, issueId.toString())
        intent.extras()
        UiThreadExecutor.execute {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }
}
