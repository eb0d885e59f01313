package fi.selbenix.maggio.library.bookmarks

import android.app.Application
import android.preference.PreferenceManager
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.net.MalformedURLException
import java.net.URL

/**
 * Sets up the issue page bookmarks of the app config's "maggio_bookmarks" section. The provider is
 * also the one [BookmarksProviderHolder] hands out (the bookmarks tab reads it there). Without a
 * bookmarks URL the provider has no service: its lists stay empty.
 */
object BookmarksSetup {
    fun configureBookmarks(
        application: Application,
        userProfile: UserProfile,
        authorizationTokenRefresher: AuthorizationTokenRefresher,
        appdataNetworking: AppdataNetworking,
    ): BookmarksProvider {
        @Suppress("DEPRECATION")
        val preferences = PreferenceManager.getDefaultSharedPreferences(application)
        val url = userProfile.appConfig?.bookmarksConfiguration?.url?.let {
            try {
                URL(it)
            } catch (e: MalformedURLException) {
                null
            }
        } ?: return BookmarksProvider(null, appdataNetworking, preferences, userProfile, authorizationTokenRefresher)
        BookmarksProviderHolder.configure(url, appdataNetworking, preferences, userProfile, authorizationTokenRefresher)
        return BookmarksProviderHolder.bookmarksProvider()!!
    }
}
