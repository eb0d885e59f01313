/*
 * Sends local broadcasts for the start and end of a sync, each tagged with a sync type such as
 * SYNC_TYPE_ISSUES or SYNC_TYPE_APP_CONFIG. A single flag links the two calls: a start goes out at
 * most once per instance, and an end goes out only once a start has been sent. The flag is never
 * reset, so later ends keep broadcasting while later starts are suppressed.
 */
package fi.selbenix.editions.internal.service

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Sync broadcaster is used to broadcast change of sync state.
 */
public class SyncBroadcaster public constructor(
    private val localBroadcastManager: LocalBroadcastManager,
) {

    /**
     * Set by the first broadcastStartSync and never cleared afterwards.
     */
    private var syncNotified: Boolean = false

    public fun broadcastStartSync(syncType: Int) {
        if (!syncNotified) {
            val intent = Intent(ACTION_SYNC_START).apply {
                putExtra(EXTRA_SYNC_TYPE, syncType)
            }
            localBroadcastManager.sendBroadcast(intent)
            syncNotified = true
        }
    }

    /**
     * Does nothing until broadcastStartSync has sent a start, so an end never arrives without a
     * start.
     */
    public fun broadcastEndSync(syncType: Int, success: Boolean) {
        if (syncNotified) {
            val intent = Intent(ACTION_SYNC_END).apply {
                putExtra(EXTRA_SYNC_TYPE, syncType)
                putExtra(EXTRA_SYNC_SUCCESS, success)
            }
            localBroadcastManager.sendBroadcast(intent)
        }
    }

    public companion object {
        public const val DEFAULT_ACTION_PREFIX: String =
            "fi.selbenix.maggio.library.intent.action."
        public const val DEFAULT_EXTRA_PREFIX: String =
            "fi.selbenix.maggio.library.intent.extra."
        public const val ACTION_SYNC_START: String =
            DEFAULT_ACTION_PREFIX + "SYNC_START"
        public const val ACTION_SYNC_END: String =
            DEFAULT_ACTION_PREFIX + "SYNC_END"
        public const val EXTRA_SYNC_TYPE: String =
            DEFAULT_EXTRA_PREFIX + "SYNC_TYPE"
        public const val EXTRA_SYNC_SUCCESS: String =
            DEFAULT_EXTRA_PREFIX + "SYNC_SUCCESS"
        /**
         * Receivers read these values from EXTRA_SYNC_TYPE.
         */
        public const val SYNC_TYPE_ISSUES: Int = 300
        public const val SYNC_TYPE_APP_CONFIG: Int = 301
    }
}
