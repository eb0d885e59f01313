package fi.selbenix.maggio.library.assetpacks

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import java.io.File

/**
 * A downloaded asset pack: the files of its manifest under [assetsDir]. Its images are drawn for
 * [drawableTargetDensity]; they are made for a screen of [displayDpiScale] times the baseline
 * density.
 */
class AssetPack(
    val assetsDir: String,
    private val drawableTargetDensity: DisplayMetrics,
    private val displayDpiScale: Float,
) {
    /** The absolute path of the pack's file at [relativePath], or null when the pack has none. */
    fun getFilePath(relativePath: String): String? {
        val file = File(assetsDir, relativePath)
        return if (file.isFile) file.absolutePath else null
    }

    /**
     * Decodes the pack's image [relativePath] off the main thread and hands it to [completion] on
     * the main thread; null when the pack has no such image.
     */
    fun getDrawable(relativePath: String, completion: (Drawable?) -> Unit) {
        val mainHandler = Handler(Looper.getMainLooper())
        ExecutorPool.fsExecutor.execute {
            val drawable = getFilePath(relativePath)?.let { path ->
                val options = BitmapFactory.Options().apply {
                    inDensity = (DisplayMetrics.DENSITY_DEFAULT * displayDpiScale).toInt()
                    inTargetDensity = drawableTargetDensity.densityDpi
                    inScaled = true
                }
                BitmapFactory.decodeFile(path, options)?.let { bitmap ->
                    BitmapDrawable(null, bitmap).apply { setTargetDensity(drawableTargetDensity) }
                } ?: run {
                    Log.warn("Could not decode asset pack image $relativePath")
                    null
                }
            }
            mainHandler.post { completion(drawable) }
        }
    }
}
