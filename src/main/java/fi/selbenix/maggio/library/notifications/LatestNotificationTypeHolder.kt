/*
 * Holds, for the whole process, the type of the last received push payload, classified from its
 * data keys; only clear and receivedData can change it.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.editions.internal.model.NotificationType

object LatestNotificationTypeHolder {
    var notificationType: NotificationType? = null
        private set

    fun clear() {
        notificationType = null
    }

    fun receivedData(data: Map<String, String>) {
        // The issue test runs first, so a payload holding every issue key and also an alert key
        // counts as ISSUE.
        notificationType = when {
            data.keys.containsAll(NotificationIssueDownloader.dataKeys.toSet()) -> {
                NotificationType.ISSUE
            }
            data.keys.any { it in NotificationAlertDescription.dataKeys } -> {
                NotificationType.ALERT
            }
            else -> {
                NotificationType.UNKNOWN
            }
        }
    }
}
