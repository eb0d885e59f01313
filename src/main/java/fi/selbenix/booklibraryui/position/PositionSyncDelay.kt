package fi.selbenix.booklibraryui.position

import android.os.SystemClock
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postAtTime

class PositionSyncDelay {
    private val handler = AndroidVersionUtils.currentLooperHandler()

    fun scheduleUploadPositions(prev: Long?, clock: () -> Long): Effect<PositionSyncCommand> =
        Effect {
            val currentTime = clock()

            // 30 seconds after the previous upload, or right away when there has been none.
            val nextSchedule = prev?.plus(30_000) ?: currentTime

            // The same token is used to post and cancel, so each call replaces any pending upload
            // instead of adding another.
            handler.removeCallbacksAndMessages(this)
            // The clock is wall time; the handler runs on uptime, so the wait is carried over.
            handler.postAtTime(SystemClock.uptimeMillis() + (nextSchedule - currentTime), this) { it(UploadPositions) }
        }

    fun deschedule(): Effect<PositionSyncCommand> =
        Effect {
            // Cancels a pending upload.
            handler.removeCallbacksAndMessages(this)
        }
}
