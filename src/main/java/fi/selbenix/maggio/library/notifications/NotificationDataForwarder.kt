/*
 * Routes incoming push data to one of two presenters by looking at its keys. A complete
 * issue-bookmark key set goes to the bookmark presenter, and any alert key goes to the alert
 * presenter; anything else is logged and dropped. All other arguments pass through unchanged.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationDataHandler

class NotificationDataForwarder(val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(
        data: Map<String, String>,
        channelId: Int,
        icon: Int,
        activityClass: Class<out Activity>,
        notificationFlags: Int,
    ) {
        // The bookmark test runs first, so data holding both a full bookmark key set and alert
        // keys is shown as a bookmark.
        val handler: PushNotificationDataHandler? = when {
            NotificationIssueBookmarkDescription.isValidIssueBookmark(data) ->
                NotificationIssueBookmarkAlertPresenter(context)
            data.keys.any { it in NotificationAlertDescription.dataKeys } ->
                NotificationAlertPresenter(context)
            else -> {
                Log.warn("Could not handle notification")
                null
            }
        }
        handler?.handleNotification(
            data,
            channelId,
            icon,
            activityClass,
            notificationFlags,
        )
    }
}
