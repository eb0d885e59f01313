/*
 * Keeps an app configuration JSON string in shared preferences, with a parsed copy in memory.
 * configure must run first: it binds the preferences and loads any stored string. setAppConfig
 * then saves a new string with apply, which writes asynchronously, and reparses it. A parse
 * failure is logged and leaves appconfig null, so callers must handle a missing config.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log

private const val APPCONFIG_JSON_STRING_KEY = "almatalentkirjatappconfig"

object AppconfigHolder {
    private val gson = GsonProvider.defaultGson
    private lateinit var preferences: SharedPreferences
    var appconfigJsonString: String? = null
        private set
    var appconfig: Appconfig? = null
        private set

    private fun parseAppconfig(appconfigJsonString: String?): Appconfig? {
        var appconfig: Appconfig? = null
        try {
            // Gson returns null for a null input string, so a never-stored config yields null here
            // without an exception.
            appconfig = gson.fromJson(appconfigJsonString, Appconfig::class.java)
        } catch (exception: Exception) {
            Log.error(exception)
        }

        return appconfig
    }

    fun configure(preferences: SharedPreferences) {
        this.preferences = preferences

        appconfigJsonString = preferences.getString(
            APPCONFIG_JSON_STRING_KEY,
            null)
        appconfig = parseAppconfig(appconfigJsonString)
    }

    fun setAppConfig(appconfigJsonString: String) {
        // Reading the lateinit field throws if configure was never called.
        val preferences = preferences
        preferences.edit()
            .putString(APPCONFIG_JSON_STRING_KEY, appconfigJsonString)
            .apply()
        this.appconfigJsonString = appconfigJsonString
        appconfig = parseAppconfig(appconfigJsonString)
    }
}
