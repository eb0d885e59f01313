package fi.selbenix.booklibraryui.readinglist

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.booklibraryui.FileProvider
import fi.selbenix.booklibraryui.R
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.holdAppPort
import fi.selbenix.maggio.library.books.awaitText
import fi.selbenix.maggio.library.books.openBooksTab
import fi.selbenix.maggio.library.books.shownViews
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/** From the app's start, a book added to the reading list while the stub is stopped reaches the stub once it is back. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w720dp-h2400dp")
class ReadingListOfflineFromStartTest {

    @Test
    fun anEditMadeWhileTheStubIsStoppedReachesItWhenTheAppNextComesToTheForeground() {
        var stub: StubServer? = startStubOnAppPort()
        try {
            UserProfile.newInstance(ApplicationProvider.getApplicationContext<Application>()).distfreeToken = "subscriber-token-1"
            val library = openBooksTab()
            tapText(library, "Winter Roads")
            awaitText(library, "Add to my list")
            val jwt = Provider.async!!.entitlementsProvider!!.jwt!!
            val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
            // The user leaves the app and comes back to it: the app reads the user's list from the stub and keeps it.
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
            awaitOnMainLooper { FileProvider.readingListItemsFile(library, library.filesDir).exists() }

            // The stub stopped: its port refuses every connection (held, so that no other run's stub takes it meanwhile).
            stub!!.stop()
            stub = null
            holdAppPort().use {
                shownViews(library, R.id.booklibraryui_detail_secondary_reading_list_button).first().performClick()
                awaitText(library, "On my list")
                repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
            }

            // The stub is back; the user leaves the app and comes back to it again.
            stub = startStubOnAppPort()
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
            val list = URL("http://127.0.0.1:${StubServer.DEFAULT_PORT}/books/sync/reading-list")
            awaitOnMainLooper {
                val connection = list.openConnection().apply { setRequestProperty("Authorization", "Bearer $jwt") }
                connection.getInputStream().use { it.readBytes().decodeToString() }.contains(WINTER_ROADS)
            }
        } finally {
            stub?.stop()
        }
    }

    private companion object {
        const val WINTER_ROADS = "1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c02"
    }
}
