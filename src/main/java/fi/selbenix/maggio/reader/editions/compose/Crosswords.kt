package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import fi.selbenix.maggio.reader.editions.Page

/**
 * The crossword of a page: a tap on the grid selects a cell, and the first selection tells that the
 * user started filling the crossword.
 */
class PuzzleManager(
    val crossword: Page.Crossword,
    private val didStartFillingCrossword: () -> Unit,
) {
    var pageSize: IntSize = IntSize.Zero

    /** The selected cell as (row, column), or null. */
    var selectedCell: Pair<Int, Int>? by mutableStateOf(null)
        private set

    private var started = false

    /** Selects the cell under [offset] (in the page's coordinates); true if the tap hit the grid. */
    fun handleTap(offset: Offset): Boolean {
        if (pageSize.width <= 0 || pageSize.height <= 0) return false
        val relative = Offset(offset.x / pageSize.width, offset.y / pageSize.height)
        val area = crossword.area
        if (!area.contains(relative)) return false
        val column = ((relative.x - area.left) / area.width * crossword.columns).toInt().coerceIn(0, crossword.columns - 1)
        val row = ((relative.y - area.top) / area.height * crossword.rows).toInt().coerceIn(0, crossword.rows - 1)
        selectedCell = row to column
        if (!started) {
            started = true
            didStartFillingCrossword()
        }
        return true
    }
}

/** A manager for the page's crossword, or null on a page without one. */
@Composable
internal fun rememberPuzzleManager(page: Page, didStartFillingCrossword: () -> Unit): PuzzleManager? =
    remember(page) { page.crossword?.let { PuzzleManager(it, didStartFillingCrossword) } }

/** Marks the selected crossword cell on the page. */
@Composable
internal fun CrosswordsOverlay(canvasSize: IntSize, puzzleManager: PuzzleManager) {
    Canvas(modifier = Modifier.fillMaxSize().onSizeChanged { puzzleManager.pageSize = it }) {
        val (row, column) = puzzleManager.selectedCell ?: return@Canvas
        val crossword = puzzleManager.crossword
        val area = crossword.area
        val cellWidth = area.width * size.width / crossword.columns
        val cellHeight = area.height * size.height / crossword.rows
        val topLeft = Offset(area.left * size.width + column * cellWidth, area.top * size.height + row * cellHeight)
        // Cells outside the visible canvas need no drawing.
        if (topLeft.x > canvasSize.width || topLeft.y > canvasSize.height) return@Canvas
        drawRect(Color(0xFF1E88E5), topLeft, Size(cellWidth, cellHeight), style = Stroke(width = 3f))
    }
}

