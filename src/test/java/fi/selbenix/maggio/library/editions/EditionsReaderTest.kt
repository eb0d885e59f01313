package fi.selbenix.maggio.library.editions

import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.visibleTexts
import fi.selbenix.maggio.reader.EditionsReaderActivity
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The e-paper reader from the app's start: an issue tapped in the issue list opens at its cover. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w640dp-h400dp-land")
class EditionsReaderTest {

    @Test
    fun aDownloadedIssueOpensAtItsCoverTurnsSpreadsAndOpensAPageFromTheGrid() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            awaitOnMainLooper { "Latest issues" in visibleTexts(library) }
            tapText(library, "Latest issues")
            awaitOnMainLooper { "December 15, 2026" in visibleTexts(library) }
            tapText(library, "December 15, 2026")

            val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, awaitStartedReader()).setup().get()
            awaitOnMainLooper { reader.readerState != null }
            frames()
            val state = reader.readerState!!
            val view = reader.window.decorView
            val density = reader.resources.displayMetrics.density

            // The cover first; a swipe to the left turns to the spread of pages 2 and 3.
            assertEquals(0, state.currentIndex)
            assertTrue(state.spreads[0] is EditionsSpreadModel.Cover)
            val width = view.width.toFloat()
            val middle = view.height / 2f
            view.touch(width * 0.8f to middle, width * 0.6f to middle, width * 0.4f to middle, width * 0.2f to middle)
            frames()
            assertEquals(1, state.currentIndex)
            assertEquals(listOf(2, 3), state.spreads[1].pages.map { it.number })

            // The grid button (top right) shows the pages; a tap on page 4 opens its spread.
            view.touch(width - 25 * density to 25 * density, width - 25 * density to 25 * density)
            frames()
            assertTrue(reader.isShowingGrid)
            // Six columns of 640 / 6 dp: page 4 is the fourth of the first row.
            val column = 640f / 6 * density
            view.touch(3.5f * column to 73 * density, 3.5f * column to 73 * density)
            frames()
            assertFalse(reader.isShowingGrid)
            assertEquals(listOf(4, 5), state.spreads[state.currentIndex].pages.map { it.number })
        } finally {
            stub.stop()
        }
    }
}
