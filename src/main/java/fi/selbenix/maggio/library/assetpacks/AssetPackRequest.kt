/*
 * Downloads an asset pack's manifest and assets into a directory under baseDir and hands the
 * resulting AssetPack to a caller's completion. requestAssetPack stores the completion and moves
 * the work to the file-system executor. That work creates the assets directory and starts the
 * manifest download, with this object as the download delegate. The success and failure callbacks
 * then post the outcome to the callback queue. After each call the completion is reset to a no-op,
 * so a later callback cannot reach the caller twice.
 */
package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.utils.RichieErrorReporting

import java.io.File

class AssetPackRequest(
    private val manifestUrl: String,
    private val baseDir: String,
    private val fetch: Fetch,
    private val displayDpiScale: Float,
    private val drawableTargetDensity: DisplayMetrics,
) : Download.DownloadDelegate {
    private val callbackQueue = RunnableHandlerQueue().newQueue()
    private val backgroundExecutor = ExecutorPool.fsExecutor

    private var completion: (AssetPack?, Boolean) -> Unit = { _, _ -> }
    private var download: Download? = null

    private fun assetsDirPath(): String {
        // The directory is named after the manifest file plus "-assets"; OldAssetPackCleaner
        // relies on this pairing to keep a pack's manifest file next to its directory.
        val assetsDir = File(baseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl) + "-assets")
        return assetsDir.absolutePath
    }

    private fun manifestFilePath(): String {
        val manifestFilename = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)
        if (manifestFilename == null) {
            RichieErrorReporting.sendErrorReport("Could not generate manifest filename", "Context", mapOf("URL" to manifestUrl))
            return ""
        }
        val manifestFile = File(baseDir, manifestFilename)
        return manifestFile.absolutePath
    }

    fun requestAssetPack(completion: (AssetPack?, Boolean) -> Unit) {
        this.completion = completion
        // The path building, directory creation and download start run on the executor, so the
        // caller's thread does no file work.
        backgroundExecutor.execute(Runnable { requestAssetPackAction(this) })
    }

    private fun requestAssetPackAction(request: AssetPackRequest) {
        val manifestFilePath = request.manifestFilePath()
        val assetsDirPath = request.assetsDirPath()
        val assetDir = File(assetsDirPath)
        // An existing directory is accepted as is; only a failed creation of a missing one ends
        // the request with (null, false).
        if (!assetDir.exists() && !assetDir.mkdirs()) {
            RichieErrorReporting.sendErrorReport("Could not create asset pack dir", "Extra info", mapOf("Asset dir" to assetDir))
            request.callbackQueue.post {
                request.completion(null, false)
                request.completion = { _, _ -> }
            }
            return
        }
        // The reference is held only while the download runs and is cleared by either terminal
        // callback.
        request.download = request.fetch.startDownloadingManifest(
                request.manifestUrl,
                manifestFilePath,
                assetsDirPath,
                request,
        )
    }

    override fun onDownloadSuccess(download: Download) {
        this.download = null
        // The pack points at the same assets directory the download wrote into, rebuilt from the
        // URL rather than taken from the download.
        val pack = AssetPack(assetsDirPath(), drawableTargetDensity, displayDpiScale)
        callbackQueue.post {
            completion(pack, true)
            completion = { _, _ -> }
        }
    }

    override fun onDownloadFail(download: Download, e: Exception?) {
        this.download = null
        callbackQueue.post {
            completion(null, false)
            completion = { _, _ -> }
        }
    }

    /**
     * Per-file and progress events are ignored; the caller only learns the final outcome.
     */
    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
    }

    override fun onDownloadProgress(download: Download, downloadedBytes: Long, totalBytes: Long) {
    }

    companion object {
        const val MAGGIO_ASSETS_DIR: String = "MaggioAssets"
    }
}
