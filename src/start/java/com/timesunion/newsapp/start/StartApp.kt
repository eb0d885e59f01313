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
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.URL

/**
 * Starts the app as Android would, under Robolectric, and plays the user's part: the device, no app logic.
 *
 * The application comes from the manifest, then the graphics runtime's JNI constants are set up on the main thread (setUpGraphicsJni) and
 * its content providers are created; the MAIN/LAUNCHER activity is launched, each activity that the
 * app starts is launched in turn, and the steps of the system property "steps" (separated by ";") are played:
 * `wait SECONDS`, `tap TEXT` or `tap #id_name`, `type #id_name TEXT` (in a search field it is sent), `swipe left` or `swipe right`, `link URL` (a tap on a link to URL in the web view on the
 * screen), `open URL` (a link tapped outside the app: the activity that the manifest declares for it is started), `script NAME.METHOD ARGS...` (the page's script calling the app's JavaScript interface NAME, as its buttons do:
 * Robolectric's web view runs no script), `push KEY=VALUE, KEY=VALUE...` (a push message with that data, delivered to the app as
 * Firebase would), `notification TEXT` (a tap on the posted notification with that title or text), `touch X Y` (a finger's tap X, Y dp
 * from the screen's top left, for what shows no view of its own, as Compose's do), `done` (the keyboard's action key in the field last typed
 * into), `back`, `home` (the Home button: the app's activity in front pauses and stops), `launch` (a tap on the app's icon: its task comes
 * back to the front, or the MAIN/LAUNCHER activity starts when it has none); taps and typing act in a dialog while one is shown. After each
 * step the screen's visible texts, with the address and text of each web page on it, the posted notifications and the toasts shown,
 * are printed and a PNG of it is saved in the folder of the system property "out". When the app asks for a new process (ProcessPhoenix's
 * activity, in a process of its own), the run says so and ends: one JVM holds one process of the app.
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
    /** The user has left the app (`home`): its activities stay, stopped, behind the home screen. */
    private var away = false
    /** Set when the app has asked for a new process of its own (ProcessPhoenix), which ends this run. */
    private var restart: String? = null
    private var toastsSeen = 0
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
        launch(launcher())
        settle(2.0)
        show(0, "start")
        val steps = (System.getProperty("steps") ?: "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        for ((i, step) in steps.withIndex()) {
            if (restart != null) break
            play(step)
            settle(1.0)
            show(i + 1, step)
        }
        // A new process would start the app afresh (its MAIN/LAUNCHER activity), but the app's process-wide state (its
        // singletons, the process lifecycle) lives on in this JVM, so no second process of it can start here.
        restart?.let { println("=== the app restarted ($it): a new process would start it afresh at its MAIN/LAUNCHER activity; this JVM holds the app's one process, so the run ends here") }
    }

    /** The MAIN/LAUNCHER intent of the activity that the manifest declares for it, as the launcher sends it. */
    private fun launcher(): Intent {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        return launcher.setClassName(app.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    }

    /**
     * Android creates the content providers of the manifest when the process starts (e.g.
     * androidx.startup's, which runs the process lifecycle, and the app's issues provider); Robolectric 4.18 leaves that out.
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
        // As Android does: the activity in front pauses, the new one starts and resumes, then the old one stops; a new
        // task's FLAG_ACTIVITY_CLEAR_TASK destroys the activities that were in it.
        val previous = stack.lastOrNull()?.takeUnless { away }?.pause()
        val cleared = if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.reversed().also { stack.clear() } else emptyList()
        away = false
        println("(${cls.simpleName} starts${if (cleared.isEmpty()) "" else ", in a cleared task"})")
        stack += Robolectric.buildActivity(cls, intent).setup()
        previous?.stop()
        cleared.forEach { it.destroy() }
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
        while (restart == null) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component == null) {
                println("(the app asked the system to open ${next.action} ${next.data ?: ""})")
                continue
            }
            // An activity that the manifest puts in another process of the app (ProcessPhoenix's, which ends this process).
            val process = runCatching { app.packageManager.getActivityInfo(next.component!!, 0).processName }.getOrNull()
            if (process != null && process != app.applicationInfo.processName) {
                restart = "it started ${next.component!!.className} in its process $process"
                println("(the app asks for a process restart: $restart)")
                return
            }
            launch(next)
        }
        while (stack.size > 0 && stack.last().get().isFinishing) {
            stack.removeAt(stack.size - 1).let { if (away) it else it.pause().stop() }.destroy()
            // restart() starts it too (Activity.performRestart(true)); a second start would count it twice as started.
            if (!away) stack.lastOrNull()?.restart()?.resume()
        }
        // A finished activity behind the one in front (the launch screen, once it has started the library) is destroyed too.
        stack.filter { it.get().isFinishing }.forEach { stack.remove(it); it.destroy() }
    }

    private fun play(step: String) {
        val verb = step.substringBefore(' ')
        val rest = step.substringAfter(' ', "")
        when (verb) {
            "wait" -> settle(rest.toDouble())
            // The Home button: the activity in front pauses and stops; the app's task stays behind the home screen.
            "home" -> stack.lastOrNull()?.takeUnless { away }?.pause()?.stop().also { away = true }
            // The app's icon: Android brings the app's task to the front as it was, or starts the MAIN/LAUNCHER activity when there is none.
            "launch" -> if (stack.isEmpty()) launch(launcher()) else if (away) stack.last().restart().resume().also { away = false }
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
            "open" -> {
                // As the system does for a link tapped in another app: what the manifest declares for a browsable VIEW of it starts.
                val link = Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val found = app.packageManager.queryIntentActivities(link, PackageManager.MATCH_DEFAULT_ONLY).firstOrNull()?.activityInfo
                if (found == null) println("(no activity of the manifest opens $rest)") else launch(link.setClassName(found.packageName, found.name))
            }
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

    private fun root(): View = (shownDialog()?.window ?: stack.last().takeUnless { away }?.get()?.window ?: error("the app is not in front")).decorView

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
        val activity = stack.lastOrNull()?.takeUnless { away }?.get()
        println("=== step $index: $step  [${activity?.javaClass?.simpleName ?: "home screen"}]")
        shadowOf(app).shownToasts.drop(toastsSeen).forEach { println("  | [toast] ${ReflectionHelpers.getField<String>(shadowOf(it), "text")}") }
        toastsSeen = shadowOf(app).shownToasts.size
        if (activity == null) {
            notifications().forEach { println("  | [notification] ${notificationText(it)}") }
            println("  (the app is not in front: no screen saved)")
            return
        }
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
