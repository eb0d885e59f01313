package fi.selbenix.maggio.reader.editions

import androidx.compose.ui.geometry.Rect
import fi.selbenix.maggio.reader.editions.compose.Link
import java.util.UUID

/**
 * One page of an issue: its id and files, its number in the printed issue (from 1), its links and,
 * on a puzzle page, its crossword grid.
 */
data class Page(
    val id: UUID,
    val number: Int,
    val paths: EditionPageFilePaths,
    val links: List<Link> = emptyList(),
    val crossword: Crossword? = null,
) {
    /** A crossword grid on the page: its area as fractions (0..1) of the page, and its cells. */
    data class Crossword(val area: Rect, val rows: Int, val columns: Int)
}
