package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Context
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils

/**
 * Restarts of the whole app process (through ProcessPhoenix).
 */
object AppUtils {
    private const val FORCE_FOREGROUND_RESTART_IDENTIFIER_KEY =
        "fi.selbenix.maggio.library.AppUtils.FORCE_FOREGROUND_RESTART_IDENTIFIER"

    /** Remembers the app config's restart identifier the running app was built with. */
    @JvmStatic
    fun saveForceForegroundRestartIdentifier(context: Context, identifier: String?) {
        AndroidVersionUtils.legacyPreferences(context).edit()
            .putString(FORCE_FOREGROUND_RESTART_IDENTIFIER_KEY, identifier)
            .apply()
    }

    /**
     * Restarts the app when [identifier] differs from the one saved by
     * [saveForceForegroundRestartIdentifier]; the new identifier is saved first, so the restarted
     * app does not restart again.
     */
    @JvmStatic
    fun restartAppIfIdentifierHasChanged(context: Context, identifier: String?) {
        val preferences = AndroidVersionUtils.legacyPreferences(context)
        val savedIdentifier = preferences.getString(FORCE_FOREGROUND_RESTART_IDENTIFIER_KEY, null)
        if (savedIdentifier == identifier) {
            return
        }
        Log.info { "Force foreground restart identifier changed from $savedIdentifier to $identifier, restarting." }
        preferences.edit().putString(FORCE_FOREGROUND_RESTART_IDENTIFIER_KEY, identifier).commit()
        ProcessPhoenix.triggerRebirth(context)
    }

    @JvmStatic
    fun restartApp(activity: Activity) {
        ProcessPhoenix.triggerRebirth(activity)
    }
}
