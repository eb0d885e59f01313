/*
 * Runs the news tab against the stub in paused looper mode. Tests that edit the feed use their own
 * copy of the stub data and delete it afterwards, and every test stops the stub in finally. The
 * first test checks the layout's text sizes and order, rewrites feed.json on disk and cycles the
 * activity's lifecycle to see the changed feed. The second deletes the feed file and expects the
 * tab's loading error text. The third taps a headline with raw touch events and expects
 * NewsArticleActivity for that article's id.
 */
package fi.selbenix.maggio.library.news

import android.os.SystemClock
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.installManifestProviders
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.books.awaitText
import fi.selbenix.maggio.library.copyOfStubData
import fi.selbenix.maggio.library.ui.viewWithText
import fi.selbenix.maggio.library.visibleTexts
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode

/** The news tab's feed, laid out by the app's news layouts: shown, refreshed, failing, tapped. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class NewsFeedTabTest {

    @Test
    fun feedIsLaidOutAndComingBackToTheAppShowsTheChangedFeed() {
        // A copy lets the test rewrite feed.json without changing the shared stub data.
        val data = copyOfStubData()
        val stub = startStubOnAppPort(data.toPath())
        try {
            val controller = startLibraryController()
            val library = controller.get()
            awaitText(library, HARBOR)
            // The lead layout: the headline and the summary in the layouts' text styles (20 and 14).
            val headline = viewWithText(library, HARBOR)
            val summary = viewWithText(library, "Traffic returns to the harbor bridge after six weeks of repair work.")
            // Comparing the ratio of the two span sizes ignores any factor applied to both. 20 /
            // 14 is about 1.43, with a tolerance of 0.05.
            assertEquals(20f / 14f, spanSize(headline) / spanSize(summary), 0.05f)
            // A smaller window y means the lead headline is laid out above the council item.
            assertTrue(location(headline)[1] < location(viewWithText(library, COUNCIL))[1])

            val feed = File(data, "news/feed.json")
            feed.writeText(feed.readText().replace(HARBOR, CHANGED))
            // A full pause, stop, restart and resume models leaving the app and coming back, and
            // that must reload the feed.
            controller.pause().stop().restart().start().resume()
            awaitText(library, CHANGED)
            assertFalse(HARBOR in visibleTexts(library))
        } finally {
            stub.stop()
            data.deleteRecursively()
        }
    }

    @Test
    fun withTheFeedServerFailingTheTabShowsTheLoadingError() {
        val data = copyOfStubData()
        // Without the file, the stub cannot serve the feed, so the load fails.
        File(data, "news/feed.json").delete()
        val stub = startStubOnAppPort(data.toPath())
        try {
            val library = startLibrary()
            awaitText(library, library.getString(R.string.ui_news_loading_failed_text))
        } finally {
            stub.stop()
            data.deleteRecursively()
        }
    }

    @Test
    fun aTapOnAFeedItemOpensItsArticle() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            awaitText(library, COUNCIL)
            val content = library.findViewById<ViewGroup>(R.id.m_n3k_content_view)
            val headlineView = viewWithText(library, COUNCIL)
            val headline = location(headlineView)
            val origin = location(content)
            // Window positions minus the content's origin, plus half the view's size, give the
            // headline's centre in content coordinates. For example, a headline at (100, 500) and
            // content at (0, 200) with width 300 and height 40 give (250, 320).
            val x = headline[0] - origin[0] + headlineView.width / 2f
            val y = headline[1] - origin[1] + headlineView.height / 2f
            val downTime = SystemClock.uptimeMillis()
            // A down event and an up event 50 ms later at the same point form a tap.
            content.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0))
            content.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0))
            val article = awaitStartedActivity()
            assertEquals(NewsArticleActivity::class.java.name, article.component?.className)
            // The started intent must carry the tapped article's id as its source article id.
            assertEquals(COUNCIL_ID, article.getStringExtra(NewsArticleActivity.SOURCE_ARTICLE_ID))
        } finally {
            stub.stop()
        }
    }

    /**
     * Returns the controller rather than the activity, so the caller can drive the lifecycle. The
     * library is built from the intent LaunchActivity started.
     */
    private fun startLibraryController(): ActivityController<LibraryActivity> {
        installManifestProviders()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        return Robolectric.buildActivity(LibraryActivity::class.java, awaitStartedActivity()).setup()
    }

    /**
     * Takes the first AbsoluteSizeSpan over the whole text. It fails if the text is not Spanned or
     * has no such span.
     */
    private fun spanSize(view: TextView): Float =
        (view.text as Spanned).let { it.getSpans(0, it.length, AbsoluteSizeSpan::class.java).first().size.toFloat() }

    private fun location(view: View): IntArray = IntArray(2).also { view.getLocationInWindow(it) }

    private companion object {
        const val HARBOR = "Harbor bridge reopens after repairs"
        const val COUNCIL = "Council votes on the new library budget"
        const val COUNCIL_ID = "5f0c1a62-3c55-4f6e-9d0e-2b7a1c9e4a02"
        const val CHANGED = "Harbor bridge closes again for inspection"
    }
}
