package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences

/**
 * Keeps the ids of the local news feeds the user follows, in order, in [preferences].
 */
class LocalNewsFeedIdListManager(private val preferences: SharedPreferences) {

    var feedIds: List<String>
        get() = preferences.getString(KEY, null)
            ?.split(SEPARATOR)
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        set(value) {
            preferences.edit().putString(KEY, value.joinToString(SEPARATOR)).apply()
        }

    private companion object {
        const val KEY = "fi.selbenix.maggio.library.localnews.feed_ids"
        const val SEPARATOR = "\n"
    }
}
