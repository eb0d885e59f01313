/*
 * Holds the app-wide push config provider; reading it before assignment throws.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider

object PushNotificationConfigProviderHolder {
    lateinit var pushNotificationConfigProvider: IPushNotificationConfigProvider
}
