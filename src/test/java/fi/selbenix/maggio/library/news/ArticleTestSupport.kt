package fi.selbenix.maggio.library.news

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The views under [root], itself first. */
internal fun viewsUnder(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { viewsUnder(group.getChildAt(it)) } } ?: emptyList())

/** The texts a user sees on screen: shown and not scrolled or paged out of sight. */
internal fun textsOnScreen(root: View): List<String> =
    viewsUnder(root).filter { it.isShown && it.getGlobalVisibleRect(Rect()) }.mapNotNull { (it as? TextView)?.text?.toString() }

/**
 * Opens the article [publisherId] (titled [title] in the library's feed) in the article browser as a tap on its
 * headline does (the library's article opener, from the feed's section front), and returns the browser it starts.
 */
internal fun openArticle(library: LibraryActivity, title: String, publisherId: String): NewsArticleActivity {
    awaitOnMainLooper { textsOnScreen(library.window.decorView).contains(title) }
    val opener = Provider.newsArticleOpenerFactory.value!!.newArticleOpener()!!
    opener.openArticleId(publisherId, PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT, false) { }
    return Robolectric.buildActivity(NewsArticleActivity::class.java, awaitStartedActivity()).setup().get()
}

/** The article pages' web views under [root] that have loaded a URL. */
internal fun loadedPages(root: View): List<WebView> =
    viewsUnder(root).filterIsInstance<WebView>().filter { shadowOf(it).lastLoadedUrl != null }

/** What the page [url] (the app's loopback article server) gives: status and text. The main looper runs meanwhile. */
internal fun httpGet(url: String): Pair<Int, String> {
    val result = CompletableFuture.supplyAsync {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            val status = connection.responseCode
            status to (if (status < 400) connection.inputStream.bufferedReader().readText() else "")
        } finally {
            connection.disconnect()
        }
    }
    awaitOnMainLooper { result.isDone }
    return result.get()
}
