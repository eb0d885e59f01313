package fi.selbenix.common.extensions

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing key and a blank string both give null.
 */
fun JSONObject.optStringOrNull(key: String): String? = optString(key).takeIf { it.isNotBlank() }

/**
 * The string value of the key; null when the key is missing, null or the string is empty.
 */
fun JSONObject.nonEmptyString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

@Suppress("UNCHECKED_CAST")
inline fun <reified T> JSONArray.toList(): List<T> =
    mutableListOf<T>().apply {
        for (i in 0 until length()) {
            // T is reified, so an element of another type throws ClassCastException here, and a
            // JSON null arrives as JSONObject.NULL.
            add(get(i) as T)
        }
    }

inline fun <reified T> JSONObject.toMap(): Map<String, T> =
    mutableMapOf<String, T>().apply {
        keys().forEach {
            @Suppress("UNCHECKED_CAST")
            put(it, this@toMap.opt(it) as T)
        }
    }
