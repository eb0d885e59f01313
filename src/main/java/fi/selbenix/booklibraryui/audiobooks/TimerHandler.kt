/*
 * Keeps one pending timer at a time. runAfter cancels any earlier timer, records the end time, and
 * schedules the block on one handler while a second handler drives the listener. After the block
 * runs, cancel clears the state and calls the listener one last time.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Handler

import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed

/**
 * Runs a block after a delay and notifies a listener every 500 ms until the block runs or the
 * timer is cancelled.
 */
class TimerHandler {
    private var endTime: Long? = null
    private var listener: (() -> Unit)? = null
    private val mainHandler = AndroidVersionUtils.currentLooperHandler()
    private val updateHandler = AndroidVersionUtils.currentLooperHandler()

    private fun updateListener(keepUpdating: Boolean) {
        listener?.invoke()
        if (listener != null && keepUpdating) {
            // Clearing queued updates first keeps only one repeating update chain alive.
            updateHandler.removeCallbacksAndMessages(null)
            updateHandler.postDelayed(500) {
                updateListener(keepUpdating)
            }
        }
    }

    fun cancel() {
        mainHandler.removeCallbacksAndMessages(null)
        endTime = null
        // The listener is notified once more before it is dropped, so it sees getTimeRemaining
        // return null.
        updateListener(false)
        listener = null
    }

    fun getTimeRemaining(): Long? {
        endTime?.let {
            return it - System.currentTimeMillis()
        }
        return null
    }

    fun runAfter(delayMillis: Long, block: () -> Unit, listener: () -> Unit) {
        cancel()
        endTime = System.currentTimeMillis() + delayMillis
        this.listener = listener
        mainHandler.postDelayed(delayMillis) {
            block()
            cancel()
        }
        updateListener(true)
    }
}
