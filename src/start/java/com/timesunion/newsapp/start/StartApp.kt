package com.timesunion.newsapp.start

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
// The device's media session service (the audiobook player service bound for the app's media browser) and its validated network, as the tests have them.
import fi.selbenix.booklibraryui.audiobooks.ShadowRoutedMediaController
import fi.selbenix.booklibraryui.audiobooks.ShadowRoutedMediaSession
import fi.selbenix.booklibraryui.audiobooks.ShadowSessionTransportControls
import fi.selbenix.booklibraryui.audiobooks.bindPlayerService
import fi.selbenix.booklibraryui.audiobooks.validateNetwork
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import java.io.File

/**
 * Starts the app as Android would, under Robolectric, and plays the user's part: the device, no app logic.
 *
 * The application comes from the manifest, then its content providers are created; the MAIN/LAUNCHER activity is launched, each activity that the
 * app starts is launched in turn, and the steps of the system property "steps" (separated by ";") are played:
 * `wait SECONDS`, `tap TEXT` or `tap #id_name`, `type #id_name TEXT`, `back`. After each step the screen's
 * visible texts are printed and a PNG of it is saved in the folder of the system property "out".
 * The local replacement of the app's backends (stubs/server) runs on port 8790, where the app's endpoint
 * setting points, unless the system property "stub" is "off".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@org.robolectric.annotation.Config(shadows = [ShadowSessionTransportControls::class, ShadowRoutedMediaSession::class, ShadowRoutedMediaController::class])
class StartApp {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val out = File(System.getProperty("out") ?: "target/start").canonicalFile.apply { mkdirs() }

    /** The stub on port 8790, waiting up to five minutes while another run (e.g. a test) holds the port. */
    private fun startStub(): stubs.StubServer {
        val deadline = System.currentTimeMillis() + 300_000
        while (true) {
            try {
                return stubs.StubServer.start(8790)
            } catch (e: java.io.UncheckedIOException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
    }

    @Test
    fun start() {
        val stub = if (System.getProperty("stub") == "off") null else startStub()
        try {
            run()
        } finally {
            stub?.stop()
        }
    }

    private fun run() {
        installProviders()
        bindPlayerService(app)
        validateNetwork(app)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        launch(launcher.setClassName(app.packageName, info.name))
        settle(2.0)
        show(0, "start")
        val steps = (System.getProperty("steps") ?: "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            play(step)
            settle(1.0)
            show(i + 1, step)
        }
    }

    /**
     * Android creates the content providers of the manifest when the process starts (e.g.
     * androidx.startup's, which runs the process lifecycle); Robolectric leaves that out.
     */
    private fun installProviders() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        info.providers?.forEach { provider ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
    }

    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        stack.lastOrNull()?.pause()?.stop()
        stack += Robolectric.buildActivity(cls, intent).setup()
    }

    /** Runs the main looper for about [seconds] of real time, letting background work post its results. */
    private fun settle(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            followActivities()
            Thread.sleep(50)
        } while (System.nanoTime() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun followActivities() {
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component == null) {
                println("(the app asked the system to open ${next.action} ${next.data ?: ""})")
                continue
            }
            launch(next)
        }
        while (stack.size > 0 && stack.last().get().isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.lastOrNull()?.restart()?.start()?.resume()
        }
    }

    private fun play(step: String) {
        val verb = step.substringBefore(' ')
        val rest = step.substringAfter(' ', "")
        when (verb) {
            "wait" -> settle(rest.toDouble())
            "back" -> stack.last().get().onBackPressed()
            "tap" -> (find(rest) ?: error("nothing to tap: $rest")).let { if (it.isClickable) it.performClick() else touch(it) }
            "type" -> {
                val target = rest.substringBefore(' ')
                (find(target) as? EditText ?: error("no field: $target")).setText(rest.substringAfter(' ', ""))
            }
            else -> error("unknown step: $step")
        }
    }

    private fun root(): View = stack.last().get().window.decorView

    /** A finger's tap on the middle of [view], for views that answer touches rather than clicks (the news feed's items). */
    private fun touch(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = android.os.SystemClock.uptimeMillis()
        root().dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        root().dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun find(what: String): View? {
        val views = all(root()).filter { it.isShown }
        if (what.startsWith("#")) {
            val id = app.resources.getIdentifier(what.substring(1), "id", app.packageName)
            return views.firstOrNull { it.id == id && id != 0 }
        }
        val hit = views.firstOrNull { (it as? TextView)?.text?.toString() == what }
            ?: views.firstOrNull { it.contentDescription?.toString() == what }
            ?: views.firstOrNull { (it as? TextView)?.text?.toString()?.contains(what, true) == true }
        var v: View? = hit
        while (v != null && !v.isClickable) v = v.parent as? View
        return v ?: hit
    }

    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun show(index: Int, step: String) {
        val activity = stack.last().get()
        println("=== step $index: $step  [${activity.javaClass.simpleName}]")
        all(root()).filter { it.isShown && it.width > 0 && it.height > 0 }
            .mapNotNull { (it as? TextView)?.text?.toString()?.takeIf { t -> t.isNotBlank() } }
            .forEach { println("  | $it") }
        val view = root()
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        view.draw(Canvas(bitmap))
        val file = File(out, "step-%02d.png".format(index))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (screen saved to ${file.path})")
    }
}
