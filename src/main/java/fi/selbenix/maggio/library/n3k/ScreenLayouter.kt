package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ItemFloat
import fi.selbenix.common.appconfig.n3k.PositionSwitch
import fi.selbenix.common.appconfig.n3k.ScreenSpecification
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong

/** A display item with its frame (dp) in its parent's coordinates, and its children's. */
data class PositionedItem(
    val displayItem: DisplayItem,
    val frame: LayoutRect,
    val children: List<PositionedItem>,
)

/**
 * The screen's column grid. Items take whole columns (their column span); rows of items go
 * down the screen. Layout expressions see it as `self.root` and `screen`.
 */
class ScreenLayouter(private val screen: ScreenSpecification, private val viewInfo: ViewInfo) {
    val width: Double get() = viewInfo.width
    val margin: Double get() = screen.margin
    val gutter: Double get() = screen.gutter

    /** As many columns of the minimum width as fit, at least one and at most the maximum. */
    val columns: Int = floor((viewInfo.width - 2 * screen.margin + screen.gutter) / (screen.minColumnWidth + screen.gutter))
        .toInt()
        .coerceIn(1, screen.maxColumns.coerceAtLeast(1))

    val columnWidth: Double get() = (viewInfo.width - 2 * screen.margin - (columns - 1) * screen.gutter) / columns

    val backgroundColor: DisplayColorVariants =
        screen.backgroundColor?.let(DisplayColorVariants::specColors) ?: DisplayColorVariants.clear

    /** Rounds to whole device pixels. */
    fun makeRounder(): (Double) -> Double {
        val density = viewInfo.density
        return { value -> (value * density).roundToLong() / density }
    }

    /** Width of an item spanning columnSpan columns (clamped to the grid), gutters between them included. */
    fun availableWidth(columnSpan: Int): Double {
        val span = columnSpan.coerceIn(1, columns)
        return span * columnWidth + (span - 1) * screen.gutter
    }

    /**
     * Puts items (with their column spans) into rows from left to right; an item that doesn't fit
     * in the row's free columns starts a new row. A row is as high as its highest item, and rows
     * stand rowSpacing apart.
     */
    fun <T> layoutRows(items: List<Pair<Int, T>>, size: (T) -> Size): List<List<Pair<T, LayoutRect>>> {
        val rows = mutableListOf<List<Pair<T, LayoutRect>>>()
        var row = mutableListOf<Pair<T, LayoutRect>>()
        var column = 0
        var rowY = 0.0
        var rowHeight = 0.0
        fun closeRow() {
            if (row.isNotEmpty()) {
                rows.add(row)
                rowY += rowHeight + screen.rowSpacing
            }
            row = mutableListOf()
            column = 0
            rowHeight = 0.0
        }
        for ((columnSpan, item) in items) {
            val span = columnSpan.coerceIn(1, columns)
            if (column + span > columns) closeRow()
            val itemSize = size(item)
            val x = screen.margin + column * (columnWidth + screen.gutter)
            row.add(item to LayoutRect(x, rowY, itemSize.width, itemSize.height))
            rowHeight = max(rowHeight, itemSize.height)
            column += span
        }
        closeRow()
        return rows
    }
}

/**
 * Gives the display items of an item their frames. A styling item stacks its children from the
 * top of its padding (or flows them in rows for a horizontal flow); a child with x or y stands at
 * that point, one placed beside the previous stands to its right, a right-floating one at the
 * right edge. Spacers share the height a fixed-height item has left over; when the children don't
 * fit a fixed height, those named in squeezeOrder are left out in that order until they do.
 */
class ItemPositioner(private val rounder: (Double) -> Double = { it }) {
    fun position(item: DisplayItem.Styling, availableWidth: Double): PositionedItem {
        val width = item.width ?: availableWidth
        val padding = item.padding
        val innerWidth = max(0.0, width - padding.width)

        var children = item.children
        var (placed, contentBottom) = placeChildren(item, children, innerWidth, null)
        val fixedHeight = item.height
        if (fixedHeight != null) {
            for (id in item.squeezeOrder) {
                if (contentBottom + padding.bottom <= fixedHeight) break
                children = children.filterNot { childId(it) == id }
                placeChildren(item, children, innerWidth, null).let { placed = it.first; contentBottom = it.second }
            }
            val spacerCount = children.count { it is DisplayItem.Spacer }
            val free = fixedHeight - contentBottom - padding.bottom
            if (spacerCount > 0 && free > 0) {
                placed = placeChildren(item, children, innerWidth, rounder(free / spacerCount)).first
            }
        }
        var height = fixedHeight ?: max(contentBottom + padding.bottom, item.minHeight ?: 0.0)
        item.maxY?.let { maxY -> height = minOf(height, maxY) }
        return PositionedItem(item, LayoutRect(item.x ?: 0.0, item.y ?: 0.0, width, height), placed)
    }

    private fun childId(item: DisplayItem): String? = when (item) {
        is DisplayItem.Styling -> item.id
        is DisplayItem.Text -> item.id
        is DisplayItem.Image -> item.id
        is DisplayItem.Rectangle -> item.id
        DisplayItem.Spacer -> null
    }

    /** The frame size a child takes: its size and padding (text and images), or its own layout. */
    private fun sized(child: DisplayItem, innerWidth: Double): PositionedItem? = when (child) {
        is DisplayItem.Styling -> position(child, innerWidth)
        is DisplayItem.Text -> PositionedItem(
            child,
            LayoutRect(0.0, 0.0, child.size.width + child.padding.width, child.size.height + child.padding.height),
            emptyList()
        )
        is DisplayItem.Image -> PositionedItem(child, LayoutRect(child.padding.left, child.padding.top, child.size.width, child.size.height), emptyList())
        is DisplayItem.Rectangle -> PositionedItem(child, LayoutRect(0.0, 0.0, child.size.width, child.size.height), emptyList())
        DisplayItem.Spacer -> null
    }

    private fun placement(child: DisplayItem): Triple<Double?, Double?, PositionSwitch?> = when (child) {
        is DisplayItem.Styling -> Triple(child.x, child.y, child.positionSwitch)
        is DisplayItem.Text -> Triple(child.x, child.y, child.positionSwitch)
        is DisplayItem.Image -> Triple(child.x, child.y, child.positionSwitch)
        is DisplayItem.Rectangle -> Triple(child.x, child.y, child.positionSwitch)
        DisplayItem.Spacer -> Triple(null, null, null)
    }

    private fun midY(child: DisplayItem): Boolean = when (child) {
        is DisplayItem.Text -> child.midY == true
        is DisplayItem.Image -> child.midY == true
        is DisplayItem.Rectangle -> child.midY == true
        else -> false
    }

    /** The placed children and the bottom of the lowest one that flows (from the item's top). */
    private fun placeChildren(
        item: DisplayItem.Styling,
        children: List<DisplayItem>,
        innerWidth: Double,
        spacerHeight: Double?,
    ): Pair<List<PositionedItem>, Double> {
        val padding = item.padding
        val layout = item.childLayout
        if (layout is DisplayItem.Styling.ChildLayout.FlowHorizontal) {
            return flow(children.mapNotNull { sized(it, innerWidth) }, layout.alignment, padding, innerWidth)
        }
        val placed = mutableListOf<PositionedItem>()
        var cursor = padding.top
        var previous: LayoutRect? = null
        for (child in children) {
            if (child is DisplayItem.Spacer) {
                cursor += spacerHeight ?: 0.0
                continue
            }
            val sizedChild = sized(child, innerWidth) ?: continue
            val frame = sizedChild.frame
            val (x, y, positionSwitch) = placement(child)
            val box = if (child is DisplayItem.Image) {
                Size(frame.width + child.padding.width, frame.height + child.padding.height)
            } else {
                frame.size
            }
            val inset = if (child is DisplayItem.Image) LayoutPoint(child.padding.left, child.padding.top) else LayoutPoint.zero
            val origin: LayoutPoint
            if (x != null || y != null) {
                // Stands at its point; takes no room in the stack.
                origin = LayoutPoint(padding.left + (x ?: 0.0), padding.top + (y ?: 0.0))
            } else if (positionSwitch == PositionSwitch.BESIDE_PREVIOUS && previous != null) {
                val top = if (midY(child)) previous.midY - box.height / 2 else previous.y
                origin = LayoutPoint(previous.maxX, top)
                cursor = max(cursor, top + box.height)
            } else {
                val left = if ((child as? DisplayItem.Styling)?.float == ItemFloat.RIGHT) padding.left + innerWidth - box.width else padding.left
                origin = LayoutPoint(left, cursor)
                cursor += box.height
            }
            val outer = LayoutRect.make(origin, box)
            if (x == null && y == null) previous = outer
            placed.add(sizedChild.copy(frame = LayoutRect(origin.x + inset.x, origin.y + inset.y, frame.width, frame.height)))
        }
        return placed to cursor
    }

    private fun flow(items: List<PositionedItem>, alignment: FlowAlignment, padding: EdgeInsets, innerWidth: Double): Pair<List<PositionedItem>, Double> {
        val placed = mutableListOf<PositionedItem>()
        var y = padding.top
        var row = mutableListOf<PositionedItem>()
        var rowWidth = 0.0
        fun closeRow() {
            if (row.isEmpty()) return
            val offset = when (alignment) {
                FlowAlignment.LEADING -> 0.0
                FlowAlignment.CENTER -> (innerWidth - rowWidth) / 2
                FlowAlignment.TRAILING -> innerWidth - rowWidth
            }
            var x = padding.left + offset
            val rowHeight = row.maxOf { it.frame.height }
            for (item in row) {
                placed.add(item.copy(frame = LayoutRect(x, y, item.frame.width, item.frame.height)))
                x += item.frame.width
            }
            y += rowHeight
            row = mutableListOf()
            rowWidth = 0.0
        }
        for (item in items) {
            if (row.isNotEmpty() && rowWidth + item.frame.width > innerWidth) closeRow()
            row.add(item)
            rowWidth += item.frame.width
        }
        closeRow()
        return placed to y
    }
}
