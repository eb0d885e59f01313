package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.widget.FrameLayout
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InAppUpdaterTest {
    @Test
    fun anUpdateStaleEnoughForAFlexibleUpdateIsOfferedToTheUser() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        val updateManager = FakeAppUpdateManager(activity).apply {
            setUpdateAvailable(2)
            setClientVersionStalenessDays(3)
        }
        val config = InAppUpdateConfig().apply {
            isEnabled = true
            flexibleUpdateThreshold = 2
            immediateUpdateThreshold = 10
        }

        InAppUpdater(activity, config, container, LocaleContext(activity, null), updateManager).checkForUpdates()
        ShadowLooper.idleMainLooper()

        assertTrue(updateManager.isConfirmationDialogVisible)
        assertEquals(AppUpdateType.FLEXIBLE, updateManager.typeForUpdateInProgress)
    }
}
