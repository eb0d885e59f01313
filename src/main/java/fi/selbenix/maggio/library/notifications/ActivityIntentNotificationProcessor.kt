/*
 * Routes an activity's launch intent to the first handler that recognises it: the article opener,
 * then the issue bookmark opener, and otherwise the notifications manager, which gets the intent
 * extras.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent

class ActivityIntentNotificationProcessor(
    private val notificationsManager: NotificationsManager?,
    private val notificationArticleOpener: NotificationArticleOpener?,
    private val notificationIssueBookmarkOpener: NotificationIssueBookmarkOpener?
) {
    fun checkForNotificationData(intent: Intent) {
        // A null opener turns its check into null, which is not true, so that branch is skipped
        // and the next one is tried.
        when {
            notificationArticleOpener?.checkNotificationFromIntent(intent) == true -> {
                notificationArticleOpener.openArticleFromIntent(intent)
            }
            notificationIssueBookmarkOpener?.checkNotificationFromIntent(intent) == true -> {
                notificationIssueBookmarkOpener.openIssueFromIntent(intent)
            }
            else -> {
                intent.extras?.let { extras ->
                    notificationsManager?.processMessage(extras)
                }
            }
        }
    }
}
