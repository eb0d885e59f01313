/*
 * Stores the map as Gson JSON text in its own private preferences file and reads it back on each
 * get.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Keeps the analytics attributes of the last entitlements answer across launches.
 */
class EntitlementsAnalyticsDataStore(context: Context, private val gson: Gson) {
    private val preferences = context.getSharedPreferences("entitlements_analytics", Context.MODE_PRIVATE)

    var analyticsData: Map<String, Any>?
        get() {
            val json = preferences.getString(KEY_ANALYTICS_DATA, null) ?: return null
            // Unreadable stored JSON gives null rather than throwing, and Gson reads JSON numbers
            // into this Any map as Double.
            return runCatching<Map<String, Any>?> {
                gson.fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
            }.getOrNull()
        }
        set(value) {
            preferences.edit().apply {
                // Null removes the key, so a later read gives null, not an empty map.
                if (value == null) remove(KEY_ANALYTICS_DATA) else putString(KEY_ANALYTICS_DATA, gson.toJson(value))
            }.apply()
        }

    private companion object {
        const val KEY_ANALYTICS_DATA = "analytics_data"
    }
}
