package fi.selbenix.maggio.reader

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import fi.selbenix.ads.AdManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.urldownload.awaitOnMainLooper
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsAction
import fi.selbenix.editions.EditionsError
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.StubIssues
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import java.net.URL
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w640dp-h400dp-land")
class EditionsReaderActivityTest {
    private val issues = StubIssues()

    @After
    fun tearDown() = issues.close()

    private fun frames(count: Int = 10) = repeat(count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    private fun View.touch(vararg points: Pair<Float, Float>) {
        val start = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val event = MotionEvent.obtain(start, start + i * 16L, action, x, y, 0)
            dispatchTouchEvent(event)
            event.recycle()
            frames(1)
        }
        frames()
    }

    @Test
    fun downloadedIssueOpensAtItsCoverTurnsSpreadsAndOpensAPageFromTheGrid() {
        val base = issues.stub.baseUrl()
        val editions = Editions.create(
            context = issues.context,
            appdataNetworking = AppdataNetworkingImpl(issues.context),
            tokenProvider = EditionsTokenProvider(issues.entitlements),
            issueListUrlTemplate = "$base/dist/%s/v4/issues_metadata.json",
            organization = "timesunion",
            downloadInfoUrl = URL("$base/editions/download_info"),
            serviceEndpoint = "$base/distribution/",
            issuesEtagStore = issues.etagStore,
            storageLocationProvider = { StorageOption.INTERNAL },
        )
        var synced = false
        editions.updateFeed { synced = true }
        awaitOnMainLooper { synced }
        val uuid = UUID.fromString(StubIssues.ENTITLED_GUID)
        var edition: fi.selbenix.editions.Edition? = null
        editions.editionProvider.edition(uuid) { edition = it }
        var downloaded: Result<EditionsError?>? = null
        editions.editionPresenter.downloadEdition(edition!!, object : EditionsAction {
            override fun completed(error: EditionsError?, uuid: UUID) {
                downloaded = Result.success(error)
            }
        })
        awaitOnMainLooper { downloaded != null }
        assertEquals(null, downloaded!!.getOrThrow())

        // Opening the edition starts the reader on it.
        var opened: Pair<EditionsReaderModel?, OpenError?>? = null
        editions.editionPresenter.openEdition(uuid) { model, error -> opened = model to error }
        awaitOnMainLooper { opened != null }
        assertEquals(null, opened!!.second)
        val intent = shadowOf(issues.context).nextStartedActivity
        assertEquals(EditionsReaderActivity::class.java.name, intent.component?.className)

        val bookmarks = mutableListOf<Pair<Int, String>>()
        Maggio.configure(AdManager.create(issues.context, "app", StorageOption.INTERNAL, AppdataNetworkingImpl(issues.context))) {
            object : BookmarksGateway {
                override fun addBookmark(pageNumber: Int, issueUuid: String, callback: BookmarksGateway.BookmarksGatewayCallback?) {
                    bookmarks.add(pageNumber to issueUuid)
                    callback?.onRequestFinished(true)
                }

                override fun removeBookmark(pageNumber: Int, issueUuid: String, callback: BookmarksGateway.BookmarksGatewayCallback?) =
                    Unit
            }
        }
        val activity = Robolectric.buildActivity(EditionsReaderActivity::class.java, intent).setup().get()
        awaitOnMainLooper { activity.readerState != null }
        frames()
        val state = activity.readerState!!
        val view = activity.window.decorView
        val density = activity.resources.displayMetrics.density

        // The cover first, then a swipe to the left turns to the first spread of pages 2 and 3.
        assertEquals(0, state.currentIndex)
        assertTrue(state.spreads[0] is EditionsSpreadModel.Cover)
        val width = view.width.toFloat()
        val middle = view.height / 2f
        view.touch(width * 0.8f to middle, width * 0.6f to middle, width * 0.4f to middle, width * 0.2f to middle)
        assertEquals(1, state.currentIndex)
        assertEquals(listOf(2, 3), state.spreads[1].pages.map { it.number })

        // The grid button (top right) shows the pages; a tap on page 4 opens its spread.
        view.touch(width - 25 * density to 25 * density, width - 25 * density to 25 * density)
        assertTrue(activity.isShowingGrid)
        // Six columns of 640 / 6 dp: page 4 is the fourth of the first row.
        val column = 640f / 6 * density
        view.touch(3.5f * column to 73 * density, 3.5f * column to 73 * density)
        assertFalse(activity.isShowingGrid)
        assertEquals(listOf(4, 5), state.spreads[state.currentIndex].pages.map { it.number })

        // The bookmark button (top left) bookmarks the open page.
        view.touch(25 * density to 25 * density, 25 * density to 25 * density)
        assertEquals(listOf(3 to StubIssues.ENTITLED_GUID), bookmarks)
        assertNotNull(activity.model)
    }
}
