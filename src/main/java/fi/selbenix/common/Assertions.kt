/*
 * Reports soft assertion failures. Each check logs an AssertionError, passes it to the optional
 * callback set by setAssertionCallback, and then returns, so the caller goes on running.
 */
package fi.selbenix.common

import android.os.Looper

/**
 * Soft assertions: a failure is logged and handed to the assertion callback (crash reporting),
 * and execution goes on.
 */
object Assertions {
    private var assertionCallback: ((AssertionError) -> Unit)? = null

    @JvmStatic
    fun setAssertionCallback(callback: ((AssertionError) -> Unit)?) {
        assertionCallback = callback
    }

    @JvmStatic
    fun assertTrue(condition: Boolean) {
        if (!condition) {
            fail(AssertionError("Assertion failure!"))
        }
    }

    @JvmStatic
    fun assertMainThread() {
        // A thread with no looper has a null myLooper, which also counts as being off the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            fail(AssertionError("Not on the main thread: ${Thread.currentThread().name}"))
        }
    }

    @JvmStatic
    fun assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fail(AssertionError("On the main thread"))
        }
    }

    @JvmStatic
    fun fail(throwable: Throwable?) {
        // Any other throwable becomes the cause of a new AssertionError, and a null argument gives
        // one without a cause.
        val error = throwable as? AssertionError ?: AssertionError("Assertion failure!", throwable)
        Log.error("Assertion failure!", error)
        assertionCallback?.invoke(error)
    }
}
