/*
 * Starts the whole library against a stub on the app's port, sometimes with a copied and edited
 * data directory, and checks each tab kind by tapping and then waiting for text the stub's data
 * yields. Tests that copy data delete the copy in finally, after the stub stops. The settings test
 * fakes a removable, mounted memory card before launch, then expects the storage choice to be
 * stored on the user profile and a restart activity to start. viewWithText, at the end, finds a
 * shown TextView by exact text anywhere under an activity's window.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.Application
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.timesunion.newsapp.R
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.library.books.awaitText
import fi.selbenix.maggio.library.copyOfStubData
import fi.selbenix.maggio.library.copyOfStubDataWithBookmarks
import fi.selbenix.maggio.library.awaitStartedActivity
import fi.selbenix.maggio.library.startLibrary
import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.tapText
import fi.selbenix.maggio.library.visibleTexts
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowEnvironment

/** Each kind of tab the library builds from the app config, opened from LibraryActivity, and the settings page. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LibraryTabsTest {

    @Test
    fun savedTabShowsTheUsersSavedArticles() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            // Waiting for HARBOR first means the feed has loaded before the saved list changes.
            awaitText(library, HARBOR)
            // The user saves an article (the stub keeps it in the list of the token the app sends).
            var jwt: String? = null
            // also stores each value the provider holds, while the null check decides whether to
            // keep waiting. The loop ends on the first non-null JWT.
            awaitOnMainLooper { Provider.async?.entitlementsProvider?.jwt.also { jwt = it } != null }
            // The save goes straight to the stub's list endpoint for tu-1002, whose title is
            // COUNCIL. HARBOR must then be absent from the Saved tab.
            post("${stub.baseUrl()}/lists/saved-articles/tu-1002", jwt!!)
            tapText(library, "Saved")
            awaitText(library, COUNCIL)
            assertFalse(HARBOR in visibleTexts(library))
        } finally {
            stub.stop()
        }
    }

    @Test
    fun latestIssuesTabShowsTheLatestIssue() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            tapText(library, "Latest issues")
            awaitText(library, "December 16, 2026")
        } finally {
            stub.stop()
        }
    }

    @Test
    fun downloadsAndBookmarksTabsShowThatTheyAreEmpty() {
        // An app config that names the page bookmarks service gets a Bookmarks tab beside Downloads.
        val data = copyOfStubDataWithBookmarks()
        val stub = startStubOnAppPort(data.toPath())
        try {
            val library = startLibrary()
            tapText(library, "Downloads")
            // Empty lists are recognised by the app's own empty-message strings, so the test
            // follows any change to those texts.
            awaitText(library, library.getString(R.string.ui_my_library_empty_msg))
            tapText(library, library.getString(R.string.ui_tab_title_bookmarks))
            awaitText(library, library.getString(R.string.ui_bookmarks_empty_msg))
        } finally {
            stub.stop()
            // The copy is removed only after the stub that serves it has stopped.
            data.deleteRecursively()
        }
    }

    @Test
    fun springboardTabOpensTheProductTabItNames() {
        val data = copyOfStubData()
        val appConfig = File(data, "distribution/appconfig.json")
        // Everything from "tabs_configuration" onward is replaced, so the edit relies on that key
        // being the config's last one. The appended text supplies the object's closing brace.
        appConfig.writeText(
            appConfig.readText().substringBefore("\"tabs_configuration\"") + """
            "tabs_configuration": [
              {"identifier": "front", "name": "Front", "springboard_tabs": ["paper"]},
              {"identifier": "paper", "name": "Paper", "product_tags": ["timesunion"]}
            ]
            }""",
        )
        val stub = startStubOnAppPort(data.toPath())
        try {
            val library = startLibrary()
            // The springboard's cover of the paper (the product's latest issue).
            var cover: View? = null
            // Waits for an R.id.m_image view that is also shown; a matching view that is not on
            // screen keeps the loop going.
            awaitOnMainLooper {
                cover = library.findViewById<View>(R.id.m_image)?.takeIf { it.isShown }
                cover != null
            }
            // The sequence starts at the image and walks up through its parents, and the click
            // goes to the first clickable view among them. first throws if none of them is
            // clickable.
            generateSequence(cover) { it.parent as? View }.first { it.isClickable }.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            awaitText(library, "December 16, 2026")
        } finally {
            stub.stop()
            data.deleteRecursively()
        }
    }

    @Test
    fun settingsPageOpensFromTheTopBarAndStoresTheStorageLocation() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The device has a memory card.
        val card = context.getExternalFilesDirs(null).first()
        // The first of getExternalFilesDirs' directories becomes the memory card by being marked
        // removable and mounted in the shadow environment.
        ShadowEnvironment.setExternalStorageRemovable(card, true)
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED)
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            val memoryCard = library.getString(R.string.ui_settings_storage_external)
            openSettings(library)
            awaitText(library, memoryCard)
            // Back must close the settings page: once the looper idles, the memory-card option is
            // no longer visible.
            library.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(memoryCard in visibleTexts(library))

            openSettings(library)
            // A radio button has no click listener (its group has), so tapText's check does not fit it.
            viewWithText(library, memoryCard).performClick()
            // The choice must be on the profile right after the click, with no looper idle in
            // between.
            assertEquals(StorageOption.EXTERNAL, Provider.static.userProfile.storageLocation)
            // The app restarts to set up its storage there.
            assertEquals("com.jakewharton.processphoenix.PhoenixActivity", awaitStartedActivity().component?.className)
        } finally {
            stub.stop()
        }
    }

    /**
     * Idling after the click lets the settings page show before the caller looks for its texts.
     */
    private fun openSettings(library: Activity) {
        library.findViewById<View>(R.id.m_appbar_settings_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Posts with the given bearer token outside the app; any response code but 200 fails the test.
     */
    private fun post(url: String, bearer: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", "Bearer $bearer")
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    companion object {
        const val HARBOR = "Harbor bridge reopens after repairs"
        const val COUNCIL = "Council votes on the new library budget"
    }
}

/** The shown view whose text is [text]. */
internal fun viewWithText(activity: Activity, text: String): TextView {
    // Walks depth first, listing each view before its children, so first picks the earliest shown
    // TextView with exactly that text in that order. It throws if there is none.
    fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
    return all(activity.window.decorView).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
}
