/*
 * Checks how StandaloneAlertPresenter handles an alert from the app config whose nag_type is
 * "once". The presenter shows it as a dialog with the config's title. The dialog's positive button
 * starts a view intent for the button's actionURL and closes the dialog. A second presenter for
 * the same user profile then shows no new dialog. Each step idles the main looper, because the
 * presenter works through the activity's lifecycle scope.
 */
package fi.selbenix.maggio.library.ui.alerts

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StandaloneAlertPresenterTest {
    /**
     * The theme is set on the built but not yet created activity, so that setup's onCreate and any
     * dialog shown on the activity later use it.
     */
    private fun activity(): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        return controller.setup().get()
    }

    @Test
    fun theAppConfigsOnceAlertIsShownOnceAndItsButtonOpensItsUrl() {
        val activity = activity()
        val userProfile = UserProfile.newInstance(activity)
        assertTrue(
            userProfile.setAppConfig(
                """{"alert": {"identifier": "notice-1", "title": "Service break", "message": "On Sunday",
                   "nag_type": "once", "buttons": [{"title": "Read more", "actionURL": "https://example.invalid/break"}]}}""",
                null,
            )
        )
        val presenter = StandaloneAlertPresenter(activity, activity.lifecycleScope)

        presenter.showAppConfigAlertIfNeeded(userProfile)
        // Showing may be posted to the main looper in the paused looper mode, so the looper runs
        // until idle before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Service break", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes the intent the button started, which is a view of the button's
        // URL.
        val opened = shadowOf(activity).nextStartedActivity
        assertNotNull(opened)
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.invalid/break", opened.dataString)
        assertFalse(dialog.isShowing)

        // A "once" alert is not shown again, not even by a new presenter.
        StandaloneAlertPresenter(activity, activity.lifecycleScope).showAppConfigAlertIfNeeded(userProfile)
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog is still the first one, so the second presenter created no dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
