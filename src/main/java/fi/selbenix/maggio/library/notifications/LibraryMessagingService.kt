package fi.selbenix.maggio.library.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.maggio.library.Provider

/**
 * Receives the app's push messages and new push tokens and hands them to the NotificationsManager.
 */
class LibraryMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        Provider.static.notificationsManager.processMessage(message)
    }

    override fun onNewToken(token: String) {
        if (FirebaseTokenUpdateListener.storeToken(Provider.static.globalPreferences, token)) {
            Provider.static.notificationsManager.updateRegistration()
        }
    }
}
