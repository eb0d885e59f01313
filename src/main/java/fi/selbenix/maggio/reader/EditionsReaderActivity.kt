package fi.selbenix.maggio.reader

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.timesunion.newsapp.R
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.Page
import fi.selbenix.maggio.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.maggio.reader.editions.compose.EditionsReaderPages
import fi.selbenix.maggio.reader.editions.compose.EditionsReaderPagesSate
import fi.selbenix.maggio.reader.editions.compose.Link
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider
import java.io.File

/**
 * The e-paper reader's screen: a downloaded issue's spreads in the reader's swiper (cover, spreads,
 * back), its table-of-contents grid of pages (the swiper's grid button; a tap opens that page), and
 * a button that bookmarks the open page. Opened at a page index (0: the cover) of the issue folder
 * the intent names; page indexes count from 0 (page number 1 is index 0), as bookmarks keep them.
 */
class EditionsReaderActivity : ComponentActivity() {

    /** The swiper's state, once the issue is loaded. */
    var readerState: EditionsReaderPagesSate? = null
        private set

    /** The issue shown, once loaded. */
    var model: EditionsReaderModel? = null
        private set

    /** True while the table-of-contents grid is shown over the pages. */
    var isShowingGrid: Boolean by mutableStateOf(false)
        private set

    /** The page asked for while the issue was still loading. */
    private var pendingPageIndex: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val issueDir = intent.getStringExtra(EXTRA_ISSUE_DIR)?.let(::File)
        if (issueDir == null) {
            finish()
            return
        }
        load(issueDir, intent.getIntExtra(EXTRA_PAGE_INDEX, 0))
    }

    /**
     * The reader is asked to show an issue again while it is on top: the same issue turns to the
     * page asked for, another one is loaded in its place.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val issueDir = intent.getStringExtra(EXTRA_ISSUE_DIR)?.let(::File) ?: return
        val pageIndex = intent.getIntExtra(EXTRA_PAGE_INDEX, 0)
        if (issueDir.path != this.intent.getStringExtra(EXTRA_ISSUE_DIR)) {
            setIntent(intent)
            load(issueDir, pageIndex)
        } else if (readerState == null) {
            pendingPageIndex = pageIndex
        } else {
            openPage(pageIndex)
        }
    }

    private fun load(issueDir: File, pageIndex: Int) {
        ExecutorPool.fsExecutor.execute {
            val model = try {
                EditionsReaderModel.load(issueDir)
            } catch (e: Exception) {
                Log.warn("Could not read the issue in $issueDir", e)
                null
            }
            UiThreadExecutor.execute {
                if (!isFinishing) show(model, pendingPageIndex ?: pageIndex)
                pendingPageIndex = null
            }
        }
    }

    private fun show(model: EditionsReaderModel?, pageIndex: Int) {
        if (model == null || model.spreads.isEmpty()) {
            finish()
            return
        }
        val imageProvider = EditionsReaderImageProvider(resources.displayMetrics.density)
        val initialSpread = model.spreadIndexOfPage(pageIndex + 1).coerceAtLeast(0)
        val state = EditionsReaderPagesSate(model.spreads, imageProvider, initialIndex = initialSpread)
        this.model = model
        this.readerState = state
        val analyticsCollector = AnalyticsCollector(
            didStartFillingCrossword = { page -> Log.debug { "Started filling the crossword of page ${page.number}" } },
        )
        setContent {
            Box(modifier = Modifier.fillMaxSize()) {
                EditionsReaderPages(
                    state = state,
                    gridButtonClicked = { isShowingGrid = true },
                    analyticsCollector = analyticsCollector,
                    onLinkClicked = ::openLink,
                )
                IconButton(
                    onClick = ::bookmarkOpenPage,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .size(50.dp)
                        .background(Color.Black.copy(alpha = 0.4f))
                        .testTag(BOOKMARK_BUTTON_TAG),
                ) {
                    Icon(Icons.Default.Star, null, tint = Color.White)
                }
                if (isShowingGrid) {
                    TableOfContentsGrid(model.pages, imageProvider) { page -> openPage(page.number - 1) }
                }
            }
        }
    }

    /** Shows the page of [pageIndex] (0: the cover) and closes the grid. */
    fun openPage(pageIndex: Int) {
        readerState?.scrollToPage(pageIndex + 1)
        isShowingGrid = false
    }

    /** The index of the first page of the spread shown now, or -1 (an ad, or nothing loaded). */
    val openPageIndex: Int
        get() {
            val state = readerState ?: return -1
            val page = state.spreads.getOrNull(state.currentIndex)?.pages?.firstOrNull() ?: return -1
            return page.number - 1
        }

    /** Bookmarks the open page through the app's bookmarks, and tells the user how it went. */
    fun bookmarkOpenPage() {
        val issueId = model?.issueId ?: return
        val pageIndex = openPageIndex.takeIf { it >= 0 } ?: return
        val gateway = Maggio.bookmarksGateway()
        if (gateway == null) {
            Toast.makeText(this, R.string.ui_error_adding_bookmark, Toast.LENGTH_SHORT).show()
            return
        }
        gateway.addBookmark(pageIndex, issueId.toString(), object : BookmarksGateway.BookmarksGatewayCallback {
            override fun onRequestFinished(success: Boolean) {
                UiThreadExecutor.execute {
                    val message = if (success) R.string.ui_bookmark_added else R.string.ui_error_adding_bookmark
                    Toast.makeText(this@EditionsReaderActivity, message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun openLink(link: Link) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)))
        } catch (e: ActivityNotFoundException) {
            Log.warn("No app opens ${link.url}")
        }
    }

    companion object {
        const val EXTRA_ISSUE_DIR = "fi.selbenix.maggio.reader.extra.ISSUE_DIR"
        const val EXTRA_PAGE_INDEX = "fi.selbenix.maggio.reader.extra.PAGE_INDEX"
        const val BOOKMARK_BUTTON_TAG = "reader-bookmark"

        /** The intent that opens the issue in [issueDir] at [pageIndex] (0: the cover). */
        fun intent(context: Context, issueDir: File, pageIndex: Int): Intent =
            Intent(context, EditionsReaderActivity::class.java)
                .putExtra(EXTRA_ISSUE_DIR, issueDir.path)
                .putExtra(EXTRA_PAGE_INDEX, pageIndex)
    }
}

/** The issue's pages as a grid of thumbnails with their numbers; a tap picks a page. */
@Composable
fun TableOfContentsGrid(pages: List<Page>, imageProvider: EditionsReaderImageProvider, onPageSelected: (Page) -> Unit) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 96.dp),
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f))
            .testTag("reader-toc-grid"),
    ) {
        items(pages, key = { it.id }) { page ->
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .padding(8.dp)
                    .clickable { onPageSelected(page) },
            ) {
                val thumbnail = imageProvider.requestThumbnail(page)
                val thumbnailModifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(EditionsReaderPagesSate.DEFAULT_PAGE_ASPECT_RATIO)
                if (thumbnail != null) {
                    Image(thumbnail.asImageBitmap(), contentDescription = null, modifier = thumbnailModifier)
                } else {
                    Box(thumbnailModifier.background(Color.LightGray))
                }
                Text(page.number.toString(), color = Color.White)
            }
        }
    }
}
