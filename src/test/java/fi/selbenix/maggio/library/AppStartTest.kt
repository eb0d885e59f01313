package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.UncheckedIOException
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode
import stubs.StubServer

/** The app's start, as Android starts it (the application from the manifest, then its launcher activity). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AppStartTest {

    @Test
    fun startReachesTheLibraryWithTheAppConfigsTabs() {
        val stub = startStubOnAppPort()
        try {
            val library = startLibrary()
            awaitOnMainLooper { visibleTexts(library).containsAll(listOf("News", "Latest issues")) }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun withoutTheServerTheLaunchScreenShowsTheAppConfigErrorCode() {
        // Holds the app's server port and drops every connection, as a stopped server would.
        val closedPort = holdAppPort()
        try {
            installManifestProviders()
            val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
            val label = launch.get().findViewById<TextView>(R.id.launch_activity_connection_error)
            awaitOnMainLooper { label.text.contains("(${LaunchError.APP_CONFIG.code})") }
            assertTrue(shadowOf(launch.get()).nextStartedActivity == null)
        } finally {
            closedPort.close()
        }
    }
}

/**
 * Starts the app as Android does (manifest providers, LaunchActivity) against a running stub and returns the
 * LibraryActivity that LaunchActivity starts.
 */
internal fun startLibrary(): LibraryActivity = startLibraryController().get()

/** [startLibrary], giving the LibraryActivity's controller; the finished LaunchActivity is destroyed, as Android does. */
internal fun startLibraryController(): ActivityController<LibraryActivity> {
    setUpGraphicsJni()
    installManifestProviders()
    val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
    val library = awaitStartedActivity()
    assertEquals(LibraryActivity::class.java.name, library.component?.className)
    assertTrue(launch.get().isFinishing)
    return Robolectric.buildActivity(LibraryActivity::class.java, library).setup().also { launch.pause().stop().destroy() }
}

/** Clicks the shown view whose text is [text] (or its nearest clickable parent). */
internal fun tapText(activity: Activity, text: String) {
    fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
    var view: View? = all(activity.window.decorView).first { it.isShown && (it as? TextView)?.text?.toString() == text }
    while (view != null && !view.isClickable) view = view.parent as? View
    assertTrue("nothing clickable holds \"$text\"", view?.performClick() == true)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * A copy of the project's stubs/data, for a test that changes what the stub serves; the files of [overlay] (a folder of
 * stubs/, e.g. older-news-list) replace their namesakes.
 */
internal fun copyOfStubData(overlay: String? = null): File {
    var dir: File? = File(System.getProperty("user.dir")).absoluteFile
    while (dir != null && !File(dir, "stubs/data").isDirectory) dir = dir.parentFile
    val copy = Files.createTempDirectory("stub-data").toFile()
    File(dir ?: error("stubs/data not found"), "stubs/data").copyRecursively(copy)
    overlay?.let { File(dir, "stubs/$it").copyRecursively(copy, overwrite = true) }
    return copy
}

/**
 * A copy of stubs/data whose app config names the page bookmarks service, which gives the library a Bookmarks tab (books left out,
 * so that the bottom bar's five places hold it).
 */
internal fun copyOfStubDataWithBookmarks(): File {
    val data = copyOfStubData()
    val appConfig = File(data, "distribution/appconfig.json")
    appConfig.writeText(
        appConfig.readText().replace("\"hasBooksConfig\": true", "\"hasBooksConfig\": false").replace("\"books\": {},", "")
            .replaceFirst("{", "{\n  \"maggio_bookmarks\": {\"url\": \"{base}/bookmarks\"},"),
    )
    return data
}

/** The stub server on the port the app's endpoint setting names (waits while another test holds it). */
internal fun startStubOnAppPort(dataDir: Path? = null): StubServer {
    val deadline = System.currentTimeMillis() + 300_000
    while (true) {
        try {
            return if (dataDir == null) StubServer.start(StubServer.DEFAULT_PORT) else StubServer.start(StubServer.DEFAULT_PORT, dataDir)
        } catch (e: UncheckedIOException) {
            if (System.currentTimeMillis() > deadline) throw e
            Thread.sleep(500)
        }
    }
}

internal fun holdAppPort(): AutoCloseable {
    val deadline = System.currentTimeMillis() + 300_000
    var bound: ServerSocket? = null
    while (bound == null) {
        try {
            bound = ServerSocket(StubServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress())
        } catch (e: java.io.IOException) {
            if (System.currentTimeMillis() > deadline) throw e
            Thread.sleep(500)
        }
    }
    val socket: ServerSocket = bound!!
    val thread = Thread {
        while (!socket.isClosed) {
            try {
                socket.accept().close()
            } catch (e: java.io.IOException) {
                // Closed.
            }
        }
    }.apply { isDaemon = true; start() }
    return AutoCloseable { socket.close(); thread.join(1000) }
}

/** Runs the main looper (its clock too) until [condition] holds, for at most 60 s of real time. */
internal fun awaitOnMainLooper(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Creates the manifest's content providers, as Android does when the process starts (androidx.startup's runs the process lifecycle). */
@Suppress("UNCHECKED_CAST")
internal fun installManifestProviders() {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS or android.content.pm.PackageManager.GET_META_DATA)
        .providers?.forEach { Robolectric.buildContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>).create(it) }
}

/**
 * Sets up the JNI constants of the graphics runtime (the FileDescriptor and java.nio buffer classes) on the main thread, as
 * Android's runtime has them before the app runs. Robolectric's native graphics runtime sets them up at the first call that
 * needs one, through a JNI environment kept in one variable for all threads: two threads making that first call at once (the
 * issue reader decodes the two pages of a spread on two threads) abort the JVM ("Class not found: java/nio/FloatBuffer").
 */
internal fun setUpGraphicsJni() {
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
}

/** The next activity the app starts. */
internal fun awaitStartedActivity(): Intent {
    val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
    var intent: Intent? = null
    awaitOnMainLooper {
        intent = app.nextStartedActivity
        intent != null
    }
    return intent!!
}

internal fun visibleTexts(activity: Activity): List<String> {
    fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
    return all(activity.window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }
}
