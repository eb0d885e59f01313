@file:JvmName("CommonFunctions")

package fi.selbenix.common

import android.content.SharedPreferences
import java.util.Date

/** The block's value, or null when it throws. */
inline fun <T> tryCatch(block: () -> T): T? {
    return try {
        block()
    } catch (e: Exception) {
        null
    }
}

/** An unchecked cast, for values whose type generics erase (e.g. the results of a zip). */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.unsafeCast(): T = this as T

/** A date stored with [putDate]; null when none is stored. */
fun SharedPreferences.getDate(key: String): Date? {
    if (!contains(key)) {
        return null
    }
    return Date(getLong(key, 0L))
}

/** Stores the date as milliseconds since the epoch; null removes it. */
fun SharedPreferences.Editor.putDate(key: String, date: Date?): SharedPreferences.Editor {
    return if (date == null) remove(key) else putLong(key, date.time)
}
