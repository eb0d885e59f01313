package fi.selbenix.maggio.library.ui

import android.app.Activity
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.AppUtils
import fi.selbenix.maggio.library.UserProfile

/**
 * The settings page's actions that reach beyond the page.
 */
object SettingsPageInteractor {

    /**
     * Stores where downloaded content is kept. The app's storage is set up when it starts, so a
     * change restarts the app; choosing the current location does nothing.
     */
    @JvmStatic
    fun setStorageLocation(userProfile: UserProfile, storageOption: StorageOption, activity: Activity) {
        if (userProfile.storageLocation == storageOption) {
            return
        }
        userProfile.storageLocation = storageOption
        AppUtils.restartApp(activity)
    }
}
