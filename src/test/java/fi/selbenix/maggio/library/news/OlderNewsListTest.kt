/*
 * Uses the "older-news-list" stub data, whose app config has the news tab use the older list
 * instead of news layouts. It waits for a headline, finds the list cell around it, and waits until
 * that cell's front image has a drawable. The stub is stopped and the copied data deleted in
 * finally.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import android.widget.ImageView
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.copyOfStubData
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.books.awaitText
import fi.selbenix.maggio.library.ui.viewWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The older news list (NewsFragment), for an app config whose news tab has a list display configuration and no news layouts asset. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class OlderNewsListTest {

    @Test
    fun aHeadlineShowsItsFrontImageFromTheStore() {
        val data = copyOfStubData("older-news-list")
        val stub = startStubOnAppPort(data.toPath())
        try {
            val library = startLibrary()
            awaitText(library, HARBOR)
            // Walks up the parents from the headline until one contains the news image view. The
            // walk ends at the first parent that is not a View, and first fails if no cell
            // matched.
            val cell = generateSequence<View>(viewWithText(library, HARBOR)) { it.parent as? View }
                .first { it.findViewById<ImageView>(R.id.m_news_image) != null }
            val image = cell.findViewById<ImageView>(R.id.m_news_image)
            // The image loads asynchronously, so the test waits until a drawable is set.
            awaitOnMainLooper { image.drawable != null }
        } finally {
            stub.stop()
            data.deleteRecursively()
        }
    }

    private companion object {
        const val HARBOR = "Harbor bridge reopens after repairs"
    }
}
