/*
 * Turns issue download broadcasts into UI state on the matching issue's view holder, and reports
 * start, progress and finish to an optional listener. onReceive reads the issue UUID from the
 * intent and asks the provider for that issue's holder. It then switches on the action to update
 * the holder before calling the listener. Register the receiver with progressFilter so that it
 * gets exactly the actions that onReceive handles.
 */
package fi.selbenix.maggio.library.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import fi.selbenix.maggio.library.ui.IssueViewHolder
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider

import java.util.UUID

class ProgressChangeHandler(private val viewHolderProvider: IssueViewHolderProvider) : BroadcastReceiver() {
    /**
     * Optional callback set by the owner; it is invoked only after the matching view holder has
     * been updated.
     */
    var simpleListener: SimpleListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // A missing or malformed UUID extra makes UUID.fromString throw before any lookup happens.
        val uuid = UUID.fromString(intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.UUID"))
        val viewHolder: IssueViewHolder? = viewHolderProvider.getIssueViewHolder(uuid)
        // Broadcasts for issues with no current view holder are dropped entirely, so the listener
        // is not told about them either.
        if (viewHolder != null && action != null) {
            // Open failure, ready and pause all leave the holder in its done state and reach the
            // listener as onDownloadDone. DOWNLOAD_COMPLETED only switches the holder to waiting
            // and does not notify the listener.
            when (action) {
                "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED",
                "fi.selbenix.maggio.library.intent.action.ISSUE_READY",
                "fi.selbenix.maggio.library.intent.action.PAUSE" -> {
                    viewHolder.done()
                    simpleListener?.onDownloadDone(uuid)
                }

                "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED" -> viewHolder.waiting()

                "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE" -> {
                    // Progress defaults to 0 when the extra is absent.
                    viewHolder.updateDownloadingProgress(intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS", 0),
                            intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.DOWNLOAD_SPEED_STRING"))
                    simpleListener?.onDownloadProgress(uuid)
                }

                "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING" -> {
                    viewHolder.start()
                    simpleListener?.onDownloadStart(uuid)
                }
            }
        }
    }

    /**
     * Callbacks carry only the issue UUID, not the progress value or the reason the download
     * finished.
     */
    interface SimpleListener {
        fun onDownloadStart(issueId: UUID)
        fun onDownloadProgress(issueId: UUID)
        fun onDownloadDone(issueId: UUID)
    }

    companion object {
        /**
         * Each access builds a new filter. Its six actions match the branches in onReceive.
         */
        @JvmStatic
        val progressFilter: IntentFilter
            get() {
                val filter = IntentFilter("fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE")
                filter.addAction("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED")
                filter.addAction("fi.selbenix.maggio.library.intent.action.ISSUE_READY")
                filter.addAction("fi.selbenix.maggio.library.intent.action.PAUSE")
                filter.addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING")
                filter.addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED")
                return filter
            }
    }
}
