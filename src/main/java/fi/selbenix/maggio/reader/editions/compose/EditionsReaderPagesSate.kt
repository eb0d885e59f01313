package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider
import kotlin.math.abs
import kotlin.math.roundToInt

/** Where one spread lies in the swiper's content, and how far it is zoomed. */
data class ItemLayoutAttributes(val rect: Rect, val zoom: Float)

/** The layout of all spreads for one swiper size. */
data class EditionsReaderPagesLayoutInfo(
    val swiperSize: IntSize,
    val attributes: List<ItemLayoutAttributes>,
)

/** Whether two rects share any area. */
fun intersects(a: Rect, b: Rect): Boolean =
    a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom

/**
 * The state of the reader's swiper: spreads side by side, one swiper width each, every spread
 * fitted into its slot with pages of [pageAspectRatio] (width / height). Dragging moves between
 * spreads and settles on the nearest one; a fling turns to the next or previous one; the current
 * spread can be zoomed (pinch or double tap) and then panned within its bounds.
 */
class EditionsReaderPagesSate(
    spreads: List<EditionsSpreadModel>,
    val imageProvider: EditionsReaderImageProvider,
    private val pageAspectRatio: Float = DEFAULT_PAGE_ASPECT_RATIO,
    initialIndex: Int = 0,
) {
    val spreads: List<EditionsSpreadModel> = spreads

    val numItems: Int get() = spreads.size

    var currentIndex: Int by mutableStateOf(initialIndex.coerceIn(0, (spreads.size - 1).coerceAtLeast(0)))
        private set

    private val layoutInfoState: MutableState<EditionsReaderPagesLayoutInfo> =
        mutableStateOf(EditionsReaderPagesLayoutInfo(IntSize.Zero, emptyList()))
    val layoutInfo: State<EditionsReaderPagesLayoutInfo> get() = layoutInfoState

    /** The top left of the viewport in content coordinates. */
    var layoutOffset: Offset by mutableStateOf(Offset.Zero)
        private set

    private var zoom = 1f
    private var zoomPan = Offset.Zero
    private var gestureStartIndex = currentIndex

    /** Lays the spreads out for the swiper's size and gives the visible part of the content. */
    fun getBoundaries(constraints: Constraints): Rect {
        val size = IntSize(constraints.maxWidth, constraints.maxHeight)
        if (size != layoutInfoState.value.swiperSize || layoutInfoState.value.attributes.size != spreads.size) {
            relayout(size)
        }
        return Rect(layoutOffset, androidx.compose.ui.geometry.Size(size.width.toFloat(), size.height.toFloat()))
    }

    fun onTouched() {
        gestureStartIndex = currentIndex
    }

    fun onDrag(dragAmount: Offset) {
        if (zoom > 1f) {
            zoomPan = clampPan(zoomPan + dragAmount)
            relayout(layoutInfoState.value.swiperSize)
        } else {
            val width = layoutInfoState.value.swiperSize.width.toFloat()
            val maxX = (spreads.size - 1).coerceAtLeast(0) * width
            layoutOffset = Offset((layoutOffset.x - dragAmount.x).coerceIn(0f, maxX), 0f)
        }
    }

    fun onFling(velocity: Velocity) {
        if (zoom > 1f || abs(velocity.x) < FLING_THRESHOLD) return
        scrollToSpread(if (velocity.x < 0) gestureStartIndex + 1 else gestureStartIndex - 1)
    }

    fun onZoom(centroid: Offset, zoomChange: Float, pan: Offset) {
        val newZoom = (zoom * zoomChange).coerceIn(1f, MAX_ZOOM)
        setZoom(newZoom, centroid, pan)
    }

    fun onDoubleTap(position: Offset) {
        if (zoom > 1f) setZoom(1f, position, Offset.Zero) else setZoom(DOUBLE_TAP_ZOOM, position, Offset.Zero)
    }

    /** Settles after a gesture: unzoomed, on the spread nearest to the viewport. */
    fun moveToStablePosition(interactionType: InteractionType) {
        if (zoom > 1f || interactionType is InteractionType.Fling) return
        val width = layoutInfoState.value.swiperSize.width
        if (width <= 0) return
        scrollToSpread((layoutOffset.x / width).roundToInt())
    }

    fun scrollToSpread(index: Int) {
        if (spreads.isEmpty()) return
        val target = index.coerceIn(0, spreads.size - 1)
        currentIndex = target
        zoom = 1f
        zoomPan = Offset.Zero
        relayout(layoutInfoState.value.swiperSize)
    }

    /** Turns to the spread that shows [pageNumber]. */
    fun scrollToPage(pageNumber: Int) {
        val index = spreads.indexOfFirst { spread -> spread.pages.any { it.number == pageNumber } }
        if (index >= 0) scrollToSpread(index)
    }

    private fun setZoom(newZoom: Float, centroid: Offset, pan: Offset) {
        val size = layoutInfoState.value.swiperSize
        if (size.width <= 0) return
        // The point under the centroid stays under it while zooming.
        val oldZoom = zoom
        val center = Offset(size.width / 2f, size.height / 2f)
        zoomPan = (zoomPan - (centroid - center)) * (newZoom / oldZoom) + (centroid - center) + pan
        zoom = newZoom
        zoomPan = if (zoom == 1f) Offset.Zero else clampPan(zoomPan)
        relayout(size)
    }

    private fun clampPan(pan: Offset): Offset {
        val size = layoutInfoState.value.swiperSize
        val base = baseRect(currentIndex, size) ?: return Offset.Zero
        val maxX = ((base.width * zoom - size.width) / 2f).coerceAtLeast(0f)
        val maxY = ((base.height * zoom - size.height) / 2f).coerceAtLeast(0f)
        return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
    }

    /** The spread's rect at zoom 1: fitted and centred in its slot. */
    private fun baseRect(index: Int, size: IntSize): Rect? {
        val spread = spreads.getOrNull(index) ?: return null
        val slotLeft = index * size.width.toFloat()
        if (spread.isAd) {
            return Rect(slotLeft, 0f, slotLeft + size.width, size.height.toFloat())
        }
        val pageCount = spread.pages.size.coerceAtLeast(1)
        val contentAspect = pageAspectRatio * pageCount
        var width = size.width.toFloat()
        var height = width / contentAspect
        if (height > size.height) {
            height = size.height.toFloat()
            width = height * contentAspect
        }
        val left = slotLeft + (size.width - width) / 2f
        val top = (size.height - height) / 2f
        return Rect(left, top, left + width, top + height)
    }

    private fun relayout(size: IntSize) {
        val attributes = spreads.indices.map { index ->
            val base = baseRect(index, size)!!
            if (index == currentIndex && zoom > 1f) {
                val center = base.center + zoomPan
                val width = base.width * zoom
                val height = base.height * zoom
                ItemLayoutAttributes(Rect(center.x - width / 2f, center.y - height / 2f, center.x + width / 2f, center.y + height / 2f), zoom)
            } else {
                ItemLayoutAttributes(base, 1f)
            }
        }
        layoutInfoState.value = EditionsReaderPagesLayoutInfo(size, attributes)
        layoutOffset = Offset(currentIndex * size.width.toFloat(), 0f)
    }

    companion object {
        const val DEFAULT_PAGE_ASPECT_RATIO = 0.7f
        private const val MAX_ZOOM = 4f
        private const val DOUBLE_TAP_ZOOM = 2.5f
        private const val FLING_THRESHOLD = 400f
    }
}
