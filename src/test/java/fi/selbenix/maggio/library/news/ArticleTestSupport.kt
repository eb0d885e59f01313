package fi.selbenix.maggio.library.news

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The views under [root], itself first. */
internal fun viewsUnder(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { viewsUnder(group.getChildAt(it)) } } ?: emptyList())

/** The texts a user sees on screen: shown and not scrolled or paged out of sight. */
internal fun textsOnScreen(root: View): List<String> =
    viewsUnder(root).filter { it.isShown && it.getGlobalVisibleRect(Rect()) }.mapNotNull { (it as? TextView)?.text?.toString() }

/**
 * Touches the middle of the text [text] in a news list, as a finger does: the list's content view takes
 * touches (not clicks) and finds the item under the point.
 */
internal fun touchText(activity: Activity, text: String) {
    val view = viewsUnder(activity.window.decorView).first { it.isShown && (it as? TextView)?.text?.toString() == text }
    val content = generateSequence(view) { it.parent as? View }.first { it.id == R.id.m_n3k_content_view }
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val origin = IntArray(2).also { content.getLocationInWindow(it) }
    val x = at[0] - origin[0] + view.width / 2f
    val y = at[1] - origin[1] + view.height / 2f
    val time = SystemClock.uptimeMillis()
    for ((action, eventTime) in listOf(MotionEvent.ACTION_DOWN to time, MotionEvent.ACTION_UP to time + 50)) {
        val event = MotionEvent.obtain(time, eventTime, action, x, y, 0)
        content.dispatchTouchEvent(event)
        event.recycle()
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Touches the headline [title] in the library's feed and returns the article browser it starts. */
internal fun openArticle(library: LibraryActivity, title: String): NewsArticleActivity {
    awaitOnMainLooper { textsOnScreen(library.window.decorView).contains(title) }
    touchText(library, title)
    return Robolectric.buildActivity(NewsArticleActivity::class.java, awaitStartedActivity()).setup().get()
}

/** The article pages' web views under [root] that have loaded a URL. */
internal fun loadedPages(root: View): List<WebView> =
    viewsUnder(root).filterIsInstance<WebView>().filter { shadowOf(it).lastLoadedUrl != null }

/** What the page [url] (the app's loopback article server) gives: status and text. */
internal fun httpGet(url: String): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    return try {
        val status = connection.responseCode
        status to (if (status < 400) connection.inputStream.bufferedReader().readText() else "")
    } finally {
        connection.disconnect()
    }
}
