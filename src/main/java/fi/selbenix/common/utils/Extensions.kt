package fi.selbenix.common.utils

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** The value of the first key equal to [key] ignoring case (as HTTP header names compare). */
fun <V> Map<String, V>.getCaseInsensitive(key: String): V? {
    get(key)?.let { return it }
    return entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
}

/** Runs [action] on this handler's thread after [delayMillis]; returns the posted Runnable. */
fun Handler.postDelayed(delayMillis: Long, action: () -> Unit): Runnable {
    val runnable = Runnable { action() }
    postDelayed(runnable, delayMillis)
    return runnable
}

/** Runs [action] on the main thread after [delayMillis]. */
fun postDelayed(delayMillis: Long, action: () -> Unit): Runnable =
    Handler(Looper.getMainLooper()).postDelayed(delayMillis, action)

/**
 * Runs [action] at [uptimeMillis] (SystemClock.uptimeMillis time base); [token] lets
 * removeCallbacksAndMessages(token) cancel it.
 */
fun Handler.postAtTime(uptimeMillis: Long, token: Any?, action: () -> Unit): Runnable {
    val runnable = Runnable { action() }
    postAtTime(runnable, token, uptimeMillis)
    return runnable
}

/** The fragment manager that holds this fragment, or null when it is not added. */
val Fragment.compatFragmentManager: FragmentManager?
    get() = if (isAdded) parentFragmentManager else null
