/*
 * Stores one AlertConfiguration as Gson JSON under a fixed SharedPreferences key, and the getter
 * parses it back; until something is stored, reading returns null.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

import com.google.gson.Gson

class IssuesJsonAlertConfigurationStore(private val sharedPreferences: SharedPreferences) {
    var alertConfiguration: AlertConfiguration?
    get() {
        val json = sharedPreferences?.getString("lastIssuesJsonAlertKey", null)

        if (json != null) {
            return Gson().fromJson(json, AlertConfiguration::class.java)
        }

        return null
    }

    set(configuration) {
        // Gson writes a null configuration as the JSON text null, which the getter parses back to
        // null.
        val json = Gson().toJson(configuration)
        sharedPreferences.edit().putString("lastIssuesJsonAlertKey", json).apply()
    }
}
