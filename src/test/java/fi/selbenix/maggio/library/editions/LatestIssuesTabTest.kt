package fi.selbenix.maggio.library.editions

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.copyOfStubData
import java.io.File
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.visibleTexts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The Latest issues tab from the app's start: the stub's issues with their covers, and pull to refresh. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LatestIssuesTabTest {

    @Test
    fun theTabShowsTheStubsIssuesWithCoversAndARefreshShowsAnAddedIssue() {
        val data = copyOfStubData()
        val stub = startStubOnAppPort(data.toPath())
        try {
            val library = startLibrary()
            awaitOnMainLooper { "Latest issues" in visibleTexts(library) }
            tapText(library, "Latest issues")
            awaitOnMainLooper {
                visibleTexts(library).containsAll(listOf("December 16, 2026", "December 15, 2026")) &&
                    viewsOf<ImageView>(library).filter { it.id == R.id.m_image && it.isShown }.all { it.drawable is BitmapDrawable }
            }

            // The stub adds an issue; pulling the list down syncs it, and the sync's end stops the spinner.
            val listFile = File(data, "dist/timesunion/v4/issues_metadata.json")
            val list = JSONObject(listFile.readText())
            val added = JSONObject(list.getJSONArray("issues").getJSONObject(0).toString())
                .put("guid", "3f1c6a52-8d2e-4b7a-9c11-0a5e2f7b1d03").put("name", "December 17, 2026")
                .put("published_at", "2026-12-17T06:00:00Z")
            listFile.writeText(list.put("issues", list.getJSONArray("issues").put(added)).toString())
            val refresh = library.findViewById<SwipeRefreshLayout>(R.id.m_issues_refresh_container)
            pullToRefresh(refresh)
            awaitOnMainLooper { !refresh.isRefreshing && "December 17, 2026" in visibleTexts(library) }

            // Unchanged, the list answers 304: that too ends the refresh, and the issues stay.
            val shown = issueNames(library)
            pullToRefresh(refresh)
            awaitOnMainLooper { !refresh.isRefreshing }
            assertEquals(shown, issueNames(library))
        } finally {
            stub.stop()
        }
    }

    private fun issueNames(library: Activity) =
        viewsOf<TextView>(library).filter { it.id == R.id.m_name && it.isShown }.map { it.text.toString() }

    /** What a pull gesture ends in: the spinner shows and the layout's listener (the app's) is told. */
    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(layout) as SwipeRefreshLayout.OnRefreshListener
        layout.isRefreshing = true
        listener.onRefresh()
        assertTrue(layout.isRefreshing)
    }
}
