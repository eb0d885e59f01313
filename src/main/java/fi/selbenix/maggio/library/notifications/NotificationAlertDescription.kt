/*
 * Reads an alert push payload into title, body and item id, and derives a notification id from
 * them.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationDataHandlerDataKeyProvider

class NotificationAlertDescription(data: Map<String, String>) {
    val title: String?
    val body: String?
    val publisherItemId: String?

    companion object : PushNotificationDataHandlerDataKeyProvider {
        override val dataKeys: List<String>
            get() = listOf("title", "body", "publisher-item-id")

        // Returns null instead of throwing when the payload has neither title nor body, because
        // the failed check in init is caught and logged here.
        fun create(data: Map<String, String>): NotificationAlertDescription? {
            return try {
                NotificationAlertDescription(data)
            } catch (ex: Exception) {
                Log.error(ex)
                null
            }
        }
    }

    init {
        val title = data["title"]
        this.title = title
        val body = data["body"]
        this.body = body
        this.publisherItemId = data["publisher-item-id"]

        check(title != null || body != null)
    }

    /**
     * The same item id always gives the same id, so a repeated alert replaces the earlier one;
     * without an item id the title hash is used, and with neither the id is 0.
     */
    val notificationIdentifier: Int
        get() = publisherItemId?.hashCode() ?: title?.hashCode() ?: 0
}
