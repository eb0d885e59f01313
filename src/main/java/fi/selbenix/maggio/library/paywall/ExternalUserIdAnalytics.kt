package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import fi.selbenix.maggio.library.event.LibraryAnalytics
import java.util.Collections

object ExternalUserIdAnalytics {
    private var preferences: SharedPreferences? = null

    // Held here so the preferences, which keep listeners weakly, do not lose it.
    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            updateExternalUserIdInAnalytics()
        }

    /**
     * Registers a listener that reacts to any preference change, not only the external
     * user id key.
     */
    fun start(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        ExternalUserIdAnalytics.preferences = preferences

        // Re-sync the analytics attribute whenever the preferences change
        preferences?.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
        // The listener fires only on later changes, so sync the current value once now.
        updateExternalUserIdInAnalytics()
    }

    private fun updateExternalUserIdInAnalytics() {
        val externalUserId =
            preferences?.getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null)

        // A null or empty id removes the attribute so no stale value stays reported.
        if (externalUserId.isNullOrEmpty()) {
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserId")
        } else {
            LibraryAnalytics.addExternalAttributes(
                Collections.singletonMap(
                    "PublisherExternalUserId",
                    externalUserId
                )
            )
        }
    }
}
