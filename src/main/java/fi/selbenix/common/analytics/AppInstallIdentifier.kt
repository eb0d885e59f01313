package fi.selbenix.common.analytics

import android.content.SharedPreferences
import java.util.UUID

/**
 * An identifier of this installation of the app: made once and kept in the preferences, so it
 * stays the same until the app's data is cleared.
 */
class AppInstallIdentifier(private val preferences: SharedPreferences) {
    val identifier: String
        @Synchronized get() = preferences.getString(KEY, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY, it).apply() }

    private companion object {
        const val KEY = "app_install_identifier"
    }
}
