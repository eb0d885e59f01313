/*
 * Bridges a SwipeRefreshLayout to a callback. A swipe invokes the callback, and the spinner is
 * stopped when a local sync-end broadcast for the issue sync type arrives. The receiver is
 * registered at construction, unregistered when the layout detaches from the window, and
 * registered again on reattach. A null broadcastReceiver means nothing is registered.
 */
package fi.selbenix.maggio.library.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class LambdaRefreshController(private var refreshContainer: SwipeRefreshLayout, private var onRefreshCallback: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {
    private var broadcastReceiver: BroadcastReceiver? = null

    init {
        listenToLibraryUpdates()
        refreshContainer.setOnRefreshListener(this)
        refreshContainer.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The null check avoids a double registration, because init already registered a
                // receiver before the first attach.
                if (broadcastReceiver == null) listenToLibraryUpdates()
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Unregistering uses the detached view's context.
                broadcastReceiver?.let { LocalBroadcastManager.getInstance(v.context).unregisterReceiver(it) }
                broadcastReceiver = null
            }
        })
    }

    private fun listenToLibraryUpdates() {
        refreshContainer.context?.let { context ->
            val intentFilter = IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END")
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val isSyncEndAction = "fi.selbenix.maggio.library.intent.action.SYNC_END" == intent.action
                    // A missing extra defaults to 0, which never matches 300, so the spinner is
                    // not stopped.
                    val syncType = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0)
                    val isIssueSync = syncType == 300
                    if (isSyncEndAction && isIssueSync) {
                        this@LambdaRefreshController.refreshContainer.isRefreshing = false
                    }
                }
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver!!, intentFilter)
        }
    }

    override fun onRefresh() {
        // This only starts the refresh; stopping the spinner depends on the sync-end broadcast.
        onRefreshCallback.invoke()
    }
}
