/*
 * Records each GUID's last access time as epoch milliseconds in a private preferences file named
 * after the class. Each entry is keyed by the GUID's string form.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import java.util.Date

class LastAccessedStore(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(this::class.java.canonicalName, Context.MODE_PRIVATE)

    fun lastAccessDate(guid: Guid): Date? {
        // The default of -1 marks a missing entry, so any negative stored value reads as null.
        val date = preferences.getLong(guid.toString(), -1)
        return if (date >= 0) {
            Date(date)
        } else {
            null
        }
    }

    fun setLastAccessDate(guids: Collection<Guid>) {
        val date = Date()
        guids.forEach { guid ->
            Log.debug { "Setting last access date for '$guid' to '$date'" }
            preferences.edit().putLong(guid.toString(), date.time).apply()
        }
    }

}
