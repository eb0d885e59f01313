/*
 * Keeps one process-wide BookmarksProvider built from the arguments of configure.
 * bookmarksProvider() returns null until configure has run.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher

import java.net.URL

object BookmarksProviderHolder {
    private var bookmarksProvider: BookmarksProvider? = null

    fun bookmarksProvider(): BookmarksProvider? {
        return this.bookmarksProvider
    }

    fun configure(url: URL,
                  downloadQueue: IUrlDownloadQueue,
                  preferences: SharedPreferences,
                  userProfile: UserProfile,
                  authorizationTokenRefresher: AuthorizationTokenRefresher) {
        // Each call builds a new instance, and callers still holding the earlier one keep using
        // it.
        this.bookmarksProvider = BookmarksProvider(
                url, downloadQueue, preferences, userProfile, authorizationTokenRefresher)
    }
}
