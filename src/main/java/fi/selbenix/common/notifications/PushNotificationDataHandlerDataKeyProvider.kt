package fi.selbenix.common.notifications

/**
 * The keys of push message data a notification handler reads.
 */
interface PushNotificationDataHandlerDataKeyProvider {
    val dataKeys: List<String>
}
