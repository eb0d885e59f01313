/*
 * Bookmarks an issue page in the reader and reopens the issue from the Bookmarks tab, against a
 * stub serving a copied data directory that has bookmarks. The library activity stays alive the
 * whole time, so after the reader bookmarks a page the test switches that same activity's tab. The
 * stub is stopped and the copy deleted in finally, even when an assertion fails.
 */
package fi.selbenix.maggio.library.editions

import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.copyOfStubDataWithBookmarks
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.visibleTexts
import fi.selbenix.maggio.reader.EditionsReaderActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/**
 * Issue page bookmarks from the app's start: a page bookmarked in the reader, in the Bookmarks tab, opened again. The bookmarks
 * service takes the device's token, which the app first gets from the issues authorization.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w640dp-h400dp-land")
class IssueBookmarksTest {

    @Test
    fun aBookmarkedPageShowsInTheBookmarksTabAndOpensTheIssueAtIt() {
        val data = copyOfStubDataWithBookmarks()
        val stub = startStubOnAppPort(data.toPath())
        try {
            val library = startLibrary()
            tapText(library, "Latest issues")
            awaitOnMainLooper { "December 15, 2026" in visibleTexts(library) }
            tapText(library, "December 15, 2026")
            // The library only asks for the reader to start, so the test builds the reader from
            // that intent, which keeps the library's extras.
            val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, awaitStartedReader()).setup().get()
            awaitOnMainLooper { reader.readerState != null }
            frames()
            // A swipe to the spread of pages 2 and 3; the bookmark button (top left) bookmarks its first page.
            val view = reader.window.decorView
            val middle = view.height / 2f
            // Four points from 80% to 20% of the width at mid height, 16 ms apart, make a leftward
            // swipe from the cover to the next spread.
            view.touch(view.width * 0.8f to middle, view.width * 0.6f to middle, view.width * 0.4f to middle, view.width * 0.2f to middle)
            frames()
            val corner = 25 * reader.resources.displayMetrics.density
            // The same point for down and up is a tap at 25 dp from the top left.
            view.touch(corner to corner, corner to corner)
            // The toast is awaited so the tab switch comes after the bookmark is added.
            awaitOnMainLooper { ShadowToast.getTextOfLatestToast() == reader.getString(R.string.ui_bookmark_added) }

            tapText(library, library.getString(R.string.ui_tab_title_bookmarks))
            awaitOnMainLooper { "Page 2" in visibleTexts(library) }
            tapText(library, "Page 2")
            val reopened = Robolectric.buildActivity(EditionsReaderActivity::class.java, awaitStartedReader()).setup().get()
            awaitOnMainLooper { reopened.readerState != null }
            val state = reopened.readerState!!
            assertEquals(listOf(2, 3), state.spreads[state.currentIndex].pages.map { it.number })
        } finally {
            stub.stop()
            data.deleteRecursively()
        }
    }
}
