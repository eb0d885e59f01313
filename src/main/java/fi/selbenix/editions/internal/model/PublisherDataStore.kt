/*
 * Saves and loads one PublisherData object as Gson JSON in SharedPreferences under a fixed key.
 * Reading returns null until something has been stored.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

import com.google.gson.Gson

class PublisherDataStore(private val sharedPreferences: SharedPreferences) {
    var publisherData: PublisherData?
        get() {
            val json = sharedPreferences.getString(KEY_DATA_PUBLISHER_DATA, null)
            // When the key is missing, let is skipped and null is returned without creating a Gson
            // instance.
            return json?.let {
                Gson().fromJson(it, PublisherData::class.java)
            }
        }

        set(publisherData) {
            val json = Gson().toJson(publisherData)
            sharedPreferences.edit().putString(KEY_DATA_PUBLISHER_DATA, json).apply()
        }

    companion object {
        private const val KEY_DATA_PUBLISHER_DATA = "fi.selbenix.maggio.library.UserProfile.publisherData"
    }
}
