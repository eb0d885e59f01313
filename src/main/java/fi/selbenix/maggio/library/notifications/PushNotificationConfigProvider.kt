package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

interface IPushNotificationConfigProvider {
    fun getPushNotificationConfig(): PushNotificationsConfiguration?

    fun getPushNotificationDataKeys(): List<String>

    fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler
}

/**
 * Push settings from the current app config (none before the first one is stored), and the handler
 * that turns push data into notifications.
 */
class PushNotificationConfigProvider(
    private val userProfile: UserProfile,
) : IPushNotificationConfigProvider {
    override fun getPushNotificationConfig(): PushNotificationsConfiguration? =
        userProfile.appConfig?.pushNotificationsConfiguration

    /** Every key a notification presenter reads, in no particular order. */
    override fun getPushNotificationDataKeys(): List<String> =
        (NotificationAlertDescription.dataKeys + NotificationIssueBookmarkDescription.dataKeys).distinct()

    override fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler =
        NotificationDataForwarder(context)
}
