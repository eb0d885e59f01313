package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import fi.selbenix.maggio.library.event.LibraryAnalytics
import java.util.Collections

object ExternalUserIdAnalytics {
    private var preferences: SharedPreferences? = null

    /**
     * Each call registers a listener that reacts to any preference change, not only the external
     * user id key.
     */
    fun start(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        ExternalUserIdAnalytics.preferences = preferences

        // Re-sync the analytics attribute whenever the preferences change
        preferences?.registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            updateExternalUserIdInAnalytics()
        })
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
