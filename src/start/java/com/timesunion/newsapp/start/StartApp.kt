package com.timesunion.newsapp.start

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.text.Html
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.maggio.library.news.viewsUnder
import fi.selbenix.maggio.library.setUpGraphicsJni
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/**
 * Starts the app as Android would, under Robolectric, and plays the user's part: the device, no app logic.
 *
 * The application comes from the manifest, then the graphics runtime's JNI constants are set up on the main thread (setUpGraphicsJni) and
 * its content providers are created; the MAIN/LAUNCHER activity is launched, each activity that the
 * app starts is launched in turn, and the steps of the system property "steps" (separated by ";") are played:
 * `wait SECONDS`, `tap TEXT` or `tap #id_name`, `type #id_name TEXT` (in a search field it is sent), `swipe left` or `swipe right`, `link URL` (a tap on a link to URL in the web view on the
 * screen), `script NAME.METHOD ARGS...` (the page's script calling the app's JavaScript interface NAME, as its buttons do:
 * Robolectric's web view runs no script), `push KEY=VALUE, KEY=VALUE...` (a push message with that data, delivered to the app as
 * Firebase would), `notification TEXT` (a tap on the posted notification with that title or text), `touch X Y` (a finger's tap X, Y dp
 * from the screen's top left, for what shows no view of its own, as Compose's do), `done` (the keyboard's action key in the field last typed
 * into), `back`; taps and typing act in a dialog while one is shown. After each step the screen's visible texts, with the address and
 * text of each web page on it and the posted notifications, are printed and a PNG of it is saved in the folder of the system property "out".
 * The local replacement of the app's backends (stubs/server) runs on port 8790, where the app's endpoint
 * setting points, unless the system property "stub" is "off"; it serves the folder of the system property "data", or stubs/data.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@org.robolectric.annotation.Config(shadows = [ShadowSessionTransportControls::class, ShadowRoutedMediaSession::class, ShadowRoutedMediaController::class])
class StartApp {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var typedInto: EditText? = null
    private val out = File(System.getProperty("out") ?: "target/start").canonicalFile.apply {
        mkdirs()
        listFiles { file -> file.name.startsWith("step-") }?.forEach { it.delete() }
    }

    /** The stub on port 8790, waiting up to five minutes while another run (e.g. a test) holds the port. */
    private fun startStub(): stubs.StubServer {
        val deadline = System.currentTimeMillis() + 300_000
        while (true) {
            try {
                return System.getProperty("data")?.takeIf { it.isNotBlank() }?.let { stubs.StubServer.start(8790, File(it).toPath()) } ?: stubs.StubServer.start(8790)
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
        setUpGraphicsJni()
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
        // As Android does: the activity in front pauses, the new one starts and resumes, then the old one stops.
        val previous = stack.lastOrNull()?.pause()
        stack += Robolectric.buildActivity(cls, intent).setup()
        previous?.stop()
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
            "back" -> shownDialog()?.onBackPressed() ?: stack.last().get().onBackPressed()
            "script" -> {
                val page = shownPages(root()).firstOrNull() ?: error("no web page")
                val call = rest.split(' ')
                val bridge = shadowOf(page).getJavascriptInterface(call[0].substringBefore('.')) ?: error("no interface: ${call[0]}")
                bridge.javaClass.methods.first { it.name == call[0].substringAfter('.') && it.parameterCount == call.size - 1 }
                    .invoke(bridge, *call.drop(1).toTypedArray())
            }
            "push" -> {
                val data = rest.split(',').map { it.trim() }.filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=', "") }
                if (!FirebaseMessaging.deliver(app, RemoteMessage.Builder("app").setData(data).build())) error("the app registers no messaging service")
            }
            "notification" -> (notifications().firstOrNull { notificationText(it).contains(rest) } ?: error("no notification: $rest")).contentIntent.send()
            "done" -> (typedInto ?: error("no field typed into")).let { it.onEditorAction((it.imeOptions and EditorInfo.IME_MASK_ACTION).takeIf { action -> action != 0 } ?: EditorInfo.IME_ACTION_DONE) }
            "touch" -> rest.split(' ').map { it.toFloat() * app.resources.displayMetrics.density }.let { (x, y) -> touchAt(x, y) }
            "swipe" -> swipe(if (rest == "right") 1 else -1)
            "link" -> {
                val page = shownPages(root()).firstOrNull() ?: error("no web page")
                if (shadowOf(page).webViewClient?.shouldOverrideUrlLoading(page, linkRequest(rest)) != true) page.loadUrl(rest)
            }
            "tap" -> (find(rest) ?: error("nothing to tap: $rest")).let { view ->
                val list = view.parent as? AdapterView<*>
                when {
                    // A list's row: the list hears which item was tapped.
                    list != null -> list.getPositionForView(view).let { list.performItemClick(view, it, list.getItemIdAtPosition(it)) }
                    view.isClickable -> view.performClick()
                    else -> touch(view)
                }
            }
            "type" -> {
                val target = rest.substringBefore(' ')
                when (val field = find(target)) {
                    is SearchView -> field.setQuery(rest.substringAfter(' ', ""), true)
                    is EditText -> field.setText(rest.substringAfter(' ', "")).also { typedInto = field }
                    else -> error("no field: $target")
                }
            }
            else -> error("unknown step: $step")
        }
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun notificationText(notification: Notification) =
        listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).mapNotNull { notification.extras.getCharSequence(it) }.joinToString(": ")

    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun root(): View = (shownDialog()?.window ?: stack.last().get().window).decorView

    private fun linkRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The web views on the screen, those in sight first. Under Robolectric a web view draws nothing and may measure no
     * height, so one that is shown counts.
     */
    private fun shownPages(root: View) = viewsUnder(root).filterIsInstance<WebView>().filter { it.isShown }.sortedBy { !it.getGlobalVisibleRect(Rect()) }

    /** What a web view shows: the page it was given, or the one at its address when that is served over http. */
    private fun pageText(page: WebView): String? {
        val shadow = shadowOf(page)
        val html = shadow.lastLoadDataWithBaseURL?.data ?: shadow.lastLoadData?.data
            ?: shadow.lastLoadedUrl?.takeIf { it.startsWith("http") }?.let { url -> runCatching { URL(url).readText() }.getOrNull() }
            ?: return null
        val body = html.replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ")
        return Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT).toString().replace(Regex("\\s+"), " ").trim().take(800)
    }

    /** A finger's tap on the middle of [view], for views that answer touches rather than clicks (the news feed's items). */
    private fun touch(view: View) {
        // The user first scrolls it into sight.
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        touchAt(at[0] + view.width / 2f, at[1] + view.height / 2f)
    }

    /** A finger's tap at ([x], [y]) in the screen's pixels. */
    private fun touchAt(x: Float, y: Float) {
        val time = android.os.SystemClock.uptimeMillis()
        root().dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        root().dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
    }

    /** A finger drawn across the middle of the screen, to the left ([direction] -1) or to the right (1). */
    private fun swipe(direction: Int) {
        val view = root()
        val y = view.height / 2f
        val from = view.width * (0.5f - 0.3f * direction)
        val to = view.width * (0.5f + 0.3f * direction)
        val time = android.os.SystemClock.uptimeMillis()
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, from, y, 0))
        for (i in 1..10) {
            val x = from + (to - from) * i / 10
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + i * 10L, android.view.MotionEvent.ACTION_MOVE, x, y, 0))
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 110, android.view.MotionEvent.ACTION_UP, to, y, 0))
    }

    private fun find(what: String): View? {
        val views = viewsUnder(root()).filter { it.isShown }
        if (what.startsWith("#")) {
            val id = app.resources.getIdentifier(what.substring(1), "id", app.packageName)
            return views.firstOrNull { it.id == id && id != 0 }
        }
        val hits = views.filter { (it as? TextView)?.text?.toString() == what }.ifEmpty { views.filter { it.contentDescription?.toString() == what } }
            .ifEmpty { views.filter { (it as? TextView)?.text?.toString()?.contains(what, true) == true } }
        // Of the same words, those that something answers clicks on (a button, rather than a title) come first.
        return hits.firstNotNullOfOrNull { hit -> generateSequence(hit) { it.parent as? View }.firstOrNull { it.isClickable || it.parent is AdapterView<*> } }
            ?: hits.firstOrNull()
    }

    private fun show(index: Int, step: String) {
        val activity = stack.last().get()
        println("=== step $index: $step  [${activity.javaClass.simpleName}]")
        val dialog = shownDialog()?.window?.decorView
        listOfNotNull(activity.window.decorView, dialog).flatMap { viewsUnder(it) }.filter { it.isShown && it.width > 0 && it.height > 0 }
            .forEach { if (it is TextView && it.text.isNotBlank()) println("  | ${it.text}") }
        listOfNotNull(activity.window.decorView, dialog).flatMap { shownPages(it) }
            .forEach {
                println("  | [web page ${shadowOf(it).lastLoadedUrl ?: ""}] ${pageText(it) ?: ""}")
                shadowOf(it).lastEvaluatedJavascript?.let { script -> println("  |   [the app's last script in the page] ${script.take(300)}") }
            }
        notifications().forEach { println("  | [notification] ${notificationText(it)}") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        if (dialog != null) {
            canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File(out, "step-%02d.png".format(index))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (screen saved to ${file.path})")
    }
}
