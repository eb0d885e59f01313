package fi.selbenix.maggio.library.books

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.visibleTexts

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
