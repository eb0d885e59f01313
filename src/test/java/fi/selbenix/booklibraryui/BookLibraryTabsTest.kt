package fi.selbenix.booklibraryui

import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Guid
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.awaitOnMainLooper
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

/**
 * The book library's My books tab from the controller's start, against the stub's books, for a
 * signed-in subscriber (the app's own start has no signed-in user for the books yet).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w720dp-h2400dp")
class BookLibraryTabsTest {

    class HostActivity : AppCompatActivity() {
        lateinit var container: FrameLayout

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
            super.onCreate(savedInstanceState)
            container = FrameLayout(this).apply { id = View.generateViewId() }
            setContentView(container)
        }
    }

    /** The app's networking, with the app's configured stub address (port 8790) sent to this test's stub. */
    private class StubNetworking(private val inner: AppdataNetworking, private val port: Int) : AppdataNetworking by inner {
        override val urlDownloadFactory: UrlDownloadFactory get() = this

        private fun toStub(url: URL): URL =
            if (url.host == "127.0.0.1" && url.port == 8790) URL(url.protocol, url.host, port, url.file) else url

        override fun downloadToMemory(url: URL): URLDownload = inner.downloadToMemory(toStub(url))

        override fun downloadToFile(url: URL, destinationFile: File): URLDownload = inner.downloadToFile(toStub(url), destinationFile)
    }

    /** A signed-in subscriber (a token the stub knows): the user's books are synced with the stub. */
    private object Subscriber : TokenProvider {
        override val hasToken: Boolean get() = true

        override fun token(requestReason: TokenProvider.RequestReason, tokenRequestTrigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) =
            completion("subscriber-token-1")
    }

    companion object {
        /** One library for the process: the controller may be made only once. */
        private val stub: StubServer by lazy { StubServer.start(0) }
        private val controller: BookLibraryController by lazy {
            val context = ApplicationProvider.getApplicationContext<Application>()
            val networking = StubNetworking(AppdataNetworkingImpl(context), stub.port())
            BookLibraryController(
                context,
                listOf("_categories"),
                AdManager.create(context, "stub-app", StorageOption.INTERNAL, networking),
                Subscriber,
                debugAppdataNetworking = networking
            ).also {
                it.start()
                // The library's content (app config, compositions) is in before any page asks for it.
                awaitOnMainLooper(60_000) { it.getContentState().state == ContentState.State.READY }
            }
        }
        private val harbor = Guid.newGuid("1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c01")!!
    }

    /** Lets the work a test started finish: the main looper's queue does not outlive a test. */
    @After
    fun settle() {
        val end = System.currentTimeMillis() + 1_500
        awaitOnMainLooper { System.currentTimeMillis() > end }
    }

    private fun showLibrary(initialTab: Tab = Tab.FEATURED): HostActivity {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        controller.showLibraryInView(activity, activity.container, activity.supportFragmentManager, initialTab = initialTab)
        return activity
    }

    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.takeIf { it.isShown }?.text?.toString()?.takeIf { it.isNotBlank() })

    private fun awaitText(activity: HostActivity, text: String) {
        try {
            awaitOnMainLooper(30_000) { texts(activity.container).contains(text) }
        } catch (e: AssertionError) {
            throw AssertionError("\"$text\" not shown; shown: ${texts(activity.container)}", e)
        }
    }

    @Test
    fun libraryTabListsTheUsersBooks() {
        controller
        awaitOnMainLooper(30_000) { Provider.readingListController.get()?.hasReadingListStore == true }
        awaitOnMainLooper(30_000) { Provider.libraryFilterController.get() != null }
        Provider.readingListController.get()!!.addToReadingList(listOf(harbor))
        awaitOnMainLooper(30_000) { Provider.readingListController.get()!!.contains(harbor) }
        val activity = showLibrary(Tab.LIBRARY)
        awaitText(activity, "The Silent Harbor")
    }
}
