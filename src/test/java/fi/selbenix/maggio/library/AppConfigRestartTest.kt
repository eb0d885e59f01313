package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** An app config that changes while the app is in the background sends the user through the launch again. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AppConfigRestartTest {

    @Test
    fun aChangedAppConfigRelaunchesTheAppWithIt() {
        val data = Files.createTempDirectory("stub-data").toFile()
        File("../stubs/data").let { if (it.isDirectory) it else File("stubs/data") }.copyRecursively(data)
        val appConfig = File(data, "distribution/appconfig.json")
        appConfig.writeText(
            appConfig.readText().replace(
                "\"enable_android_appconfig_change_restart\": false",
                "\"enable_android_appconfig_change_restart\": true",
            )
        )
        val stub = startStubOnAppPort(data.toPath())
        try {
            Robolectric.buildActivity(LaunchActivity::class.java).setup()
            val library = Robolectric.buildActivity(LibraryActivity::class.java, awaitStartedActivity()).setup()
            awaitOnMainLooper { visibleTexts(library.get()).contains("News") }

            appConfig.writeText(appConfig.readText().replace("\"name\": \"News\"", "\"name\": \"Top stories\""))
            // To the background (the process lifecycle tells it after its delay) and back.
            library.pause().stop()
            awaitOnMainLooper { Provider.static.standaloneState.state.value == AppState.Waiting }
            library.restart().start().resume()

            val relaunch = awaitStartedActivity()
            assertEquals(LaunchActivity::class.java.name, relaunch.component?.className)
            library.pause().stop().destroy()
            Robolectric.buildActivity(LaunchActivity::class.java, relaunch).setup()
            val newLibrary = Robolectric.buildActivity(LibraryActivity::class.java, awaitStartedActivity()).setup()
            awaitOnMainLooper { visibleTexts(newLibrary.get()).contains("Top stories") }
        } finally {
            stub.stop()
            data.deleteRecursively()
        }
    }
}
