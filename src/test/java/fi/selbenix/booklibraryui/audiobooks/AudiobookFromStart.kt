package fi.selbenix.booklibraryui.audiobooks

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.timesunion.newsapp.R
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.Guid
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.books.awaitText
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The Books tab's featured book, an audiobook of two tracks. */
internal val harbor = Guid.newGuid("1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c01")!!

/** The app's start with the player service bound and the subscriber signed in (on an earlier run). */
internal fun startSignedIn(): LibraryActivity {
    val app = ApplicationProvider.getApplicationContext<Application>()
    bindPlayerService(app)
    UserProfile.newInstance(app).distfreeToken = "subscriber-token-1"
    return startLibrary()
}

internal fun playerOf(guid: Guid): AudiobookPlayer =
    Provider.audiobookLibrary.get()!!.let { it.audiobookPlayer(it.audiobook(guid)!!) }

/** Books tab, the featured book's details page and its listen button: the player screen it opens. */
internal fun listenFromTheBooksTab(library: LibraryActivity): AudiobookPlayerActivity {
    tapText(library, "Books")
    // The Books tab shows the featured book once the books app config and its composition have loaded.
    awaitText(library, "The Silent Harbor")
    tapText(library, "The Silent Harbor")
    awaitOnMainLooper { library.findViewById<View>(R.id.book_details_listen_button)?.isShown == true }
    library.findViewById<View>(R.id.book_details_listen_button).performClick()
    return Robolectric.buildActivity(AudiobookPlayerActivity::class.java, awaitStartedActivity()).setup().get()
}

/** The device's network is up and validated (the download manager waits for that). */
internal fun validateNetwork(app: Application) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Like awaitOnMainLooper, and on a time-out says [what] stands. */
internal fun awaitOrTell(what: () -> Any?, condition: () -> Boolean) =
    try {
        awaitOnMainLooper(condition)
    } catch (e: AssertionError) {
        throw AssertionError("timed out: ${what()}")
    }

/** Taps the entry [text] of the shown dialog (a sheet's item or a list dialog's row). */
internal fun tapInDialog(text: String) {
    fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
    fun views() = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::all).orEmpty()
    fun entry() = views().firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == text }
    awaitOrTell({ "no \"$text\" in the dialog: ${views().mapNotNull { (it as? TextView)?.text }}" }) { entry() != null }
    var view = entry()!!
    while (!view.isClickable) {
        val parent = view.parent as View
        if (parent is AdapterView<*>) {
            parent.performItemClick(view, parent.getPositionForView(view), 0)
            shadowOf(Looper.getMainLooper()).idle()
            return
        }
        view = parent
    }
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
