/*
 * Reads a stored Basic authentication value from shared preferences. It returns null when the key
 * is absent or the stored value lacks the "Basic " prefix.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.SharedPreferences

class PreferencesBasicAuthGateway(val preferences: SharedPreferences) : BasicAuthGateway {
    companion object {
        private const val keyBasicAuth = "fi.selbenix.maggio.library.UserProfile.AUTH"
    }

    override fun getBasicAuth(): String? =
            preferences.getString(keyBasicAuth, null)?.let { basicAuth ->
                if (basicAuth.startsWith("Basic ")) basicAuth else null
            }
}
