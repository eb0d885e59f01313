package fi.selbenix.maggio.library.books

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.books.EpubReaderActivity
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.signIn
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.visibleTexts
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The stub's EPUB book, The Silent Harbor. */
internal const val HARBOR_GUID = "1b6f0f1e-3c1a-4f2e-9a51-0c7d1a2b3c01"

/** The app started against the stub, on its Books tab once the featured composition's books are shown (on a tall screen: all its rows). */
internal fun openBooksTab(): LibraryActivity {
    val library = startLibrary()
    awaitText(library, "Books")
    tapText(library, "Books")
    awaitText(library, "Winter Roads")
    return library
}

/** Waits until [text] is shown; on time-out, says what is shown. */
internal fun awaitText(activity: Activity, text: String) {
    try {
        awaitOnMainLooper { visibleTexts(activity).contains(text) }
    } catch (e: AssertionError) {
        throw AssertionError("\"$text\" not shown; shown: ${visibleTexts(activity)}", e)
    }
}

/** The shown views of the activity with the id [id]. */
internal fun shownViews(activity: Activity, id: Int): List<View> {
    fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
    return all(activity.window.decorView).filter { it.id == id && it.isShown }
}

/** Signed in, on The Silent Harbor's details page. */
internal fun openHarborDetails(library: LibraryActivity = startLibrary()): LibraryActivity {
    signIn(library, "subscriber@example.com", "secret")
    tapText(library, "Books")
    awaitText(library, "The Silent Harbor")
    tapText(library, "The Silent Harbor")
    awaitText(library, "Read")
    return library
}

/** Opens the details page's book actions menu. */
internal fun openBookActions(library: LibraryActivity): AlertDialog {
    shownViews(library, R.id.booklibraryui_action_bar_book_actions_button).single().performClick()
    awaitOnMainLooper { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/** The entries of the book actions menu as it is now. */
internal fun bookActions(library: LibraryActivity): List<String> {
    val menu = openBookActions(library)
    return (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it).toString() }.also { menu.dismiss() }
}

/** Taps [entry] in the book actions menu. */
internal fun chooseBookAction(library: LibraryActivity, entry: String) {
    val menu = openBookActions(library)
    val index = (0 until menu.listView.adapter.count).first { menu.listView.adapter.getItem(it).toString() == entry }
    menu.listView.performItemClick(null, index, 0)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps Read, which downloads the book and opens it in the reader stand-in. */
internal fun readHarbor(library: LibraryActivity): EpubReaderActivity {
    tapText(library, "Read")
    val intent = awaitStartedActivity()
    assertTrue(intent.toString(), intent.component?.className == EpubReaderActivity::class.java.name)
    return Robolectric.buildActivity(EpubReaderActivity::class.java, intent).setup().get()
}
