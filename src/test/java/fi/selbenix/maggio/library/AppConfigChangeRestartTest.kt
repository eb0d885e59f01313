package fi.selbenix.maggio.library

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Coming back to the app after its app config changed on the server, with a config that allows the restart on change. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AppConfigChangeRestartTest {

    @Test
    fun anAppConfigChangedInTheBackgroundRebuildsTheAppWithItWhenItComesBack() {
        val data = copyOfStubData()
        val appConfig = File(data, "distribution/appconfig.json")
        appConfig.writeText(appConfig.readText().replace("\"enable_android_appconfig_change_restart\": false", "\"enable_android_appconfig_change_restart\": true"))
        val stub = startStubOnAppPort(data.toPath())
        try {
            val library = startLibraryController()
            awaitOnMainLooper { "Latest issues" in visibleTexts(library.get()) }
            // The user leaves the app: once its last activity has stopped, the process lifecycle tells the app.
            library.pause().stop()
            awaitOnMainLooper { !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
            appConfig.writeText(appConfig.readText().replace("\"name\": \"Latest issues\"", "\"name\": \"Back issues\""))

            // Back in the app: the launch screen starts in a cleared task, and then the library of the new config.
            library.restart().resume()
            val launch = awaitStartedActivity()
            assertEquals(LaunchActivity::class.java.name, launch.component?.className)
            library.pause().stop().destroy()
            Robolectric.buildActivity(LaunchActivity::class.java, launch).setup()
            val rebuilt = awaitStartedActivity()
            assertEquals(LibraryActivity::class.java.name, rebuilt.component?.className)
            val newLibrary = Robolectric.buildActivity(LibraryActivity::class.java, rebuilt).setup().get()
            awaitOnMainLooper { "Back issues" in visibleTexts(newLibrary) }
        } finally {
            stub.stop()
        }
    }
}
