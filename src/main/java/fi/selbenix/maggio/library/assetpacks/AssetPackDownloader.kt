package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.richiefetch.Fetch
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Downloads the asset pack of a Fetch manifest into the app's files and hands it to
 * [assetPackSource]; the packs of other manifests are then removed.
 */
class AssetPackDownloader(
    private val context: Context,
    private val fetch: Fetch,
    private val assetPackSource: AssetPackSource,
) {
    private val oldAssetPackCleaner = OldAssetPackCleaner()

    /** Returns whether the pack of [manifestUrl] was downloaded (or was already up to date). */
    suspend fun downloadAssetPack(manifestUrl: String): Boolean {
        val displayMetrics = context.resources.displayMetrics
        val request = AssetPackRequest(
            manifestUrl = manifestUrl,
            baseDir = File(context.filesDir, AssetPackRequest.MAGGIO_ASSETS_DIR).absolutePath,
            fetch = fetch,
            displayDpiScale = displayMetrics.density,
            drawableTargetDensity = displayMetrics,
        )
        val assetPack = suspendCancellableCoroutine<AssetPack?> { continuation ->
            request.requestAssetPack { pack, success ->
                continuation.resume(if (success) pack else null)
            }
        }
        if (assetPack == null) {
            Log.warn("Asset pack download failed: $manifestUrl")
            return false
        }
        assetPackSource.injectAssetPack(assetPack)
        oldAssetPackCleaner.cleanOtherAssetPacks(assetPack)
        return true
    }
}
