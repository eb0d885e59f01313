package fi.selbenix.maggio.reader.editions.compose

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.maggio.reader.editions.Page
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The image of one page item: where it lies on screen and its drawn size, and the bitmap to draw,
 * the thumbnail first and then the page rendered at the item's size times its zoom.
 */
class PageItemImageState(
    private val page: Page,
    private val imageProvider: EditionsReaderImageProvider,
    private val densityDpi: Int,
    private val scope: CoroutineScope,
) {
    /** What drawing the page uses. */
    class PaintContext {
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    }

    val paintContext = PaintContext()

    var position: Offset = Offset.Zero
        private set

    var drawSize: IntSize = IntSize.Zero
        private set

    var bitmap: Bitmap? by mutableStateOf(null)
        private set

    private var renderedSize: IntSize? = null
    private var renderJob: Job? = null

    fun setPosition(position: Offset) {
        this.position = position
    }

    fun setDrawSize(size: IntSize) {
        drawSize = size
    }

    /** Renders the page for a new item size (zoomed by [scale]); a render for an older size is dropped. */
    fun setNewSize(size: IntSize, scale: Float) {
        if (size.width <= 0 || size.height <= 0) return
        // Pages are never rendered beyond MAX_DPI: a larger zoom only scales the last render.
        val maxScale = if (densityDpi > 0) MAX_DPI.toFloat() / densityDpi else scale
        val pixelSize = IntSize(
            (size.width * scale.coerceAtMost(maxScale)).roundToInt(),
            (size.height * scale.coerceAtMost(maxScale)).roundToInt(),
        )
        if (pixelSize == renderedSize) return
        renderedSize = pixelSize
        renderJob?.cancel()
        renderJob = scope.launch {
            if (bitmap == null) {
                withContext(Dispatchers.IO) { imageProvider.requestThumbnail(page) }?.let { bitmap = it }
            }
            val image = withContext(Dispatchers.Default) {
                imageProvider.requestImage(page, fi.selbenix.common.IntSize(pixelSize.width, pixelSize.height))
            }
            if (image != null) {
                bitmap = image
            }
        }
    }

    private companion object {
        const val MAX_DPI = 640
        const val MAX_ZOOM_RENDER_FACTOR = 4f
    }
}
