package fi.selbenix.maggio.library.editions

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.awaitOnMainLooper
import fi.selbenix.maggio.reader.EditionsReaderActivity
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The views of [activity] (shown or not) that are [T]s. */
internal inline fun <reified T : View> viewsOf(activity: Activity): List<T> = allViews(activity.window.decorView).filterIsInstance<T>()

internal fun allViews(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

/** The next reader the app starts (other activities it starts meanwhile are passed over). */
internal fun awaitStartedReader(): Intent {
    val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
    var intent: Intent? = null
    awaitOnMainLooper {
        intent = app.nextStartedActivity?.takeIf { it.component?.className == EditionsReaderActivity::class.java.name }
        intent != null
    }
    return intent!!
}

/** Lets the reader's Compose pages draw about ten frames. */
internal fun frames() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

/** A finger moving over [view] through [points] (in the view's coordinates). */
internal fun View.touch(vararg points: Pair<Float, Float>) {
    val start = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
        val action = when (i) {
            0 -> MotionEvent.ACTION_DOWN
            points.lastIndex -> MotionEvent.ACTION_UP
            else -> MotionEvent.ACTION_MOVE
        }
        val event = MotionEvent.obtain(start, start + i * 16L, action, x, y, 0)
        dispatchTouchEvent(event)
        event.recycle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }
}
