/*
 * Reads a URL's query as key/value pairs, converts the URL to an Android Uri, or rebuilds it
 * without its query.
 */
package fi.selbenix.common.extensions

import android.net.Uri
import fi.selbenix.common.Log
import java.net.URI
import java.net.URL

fun URL.queryParams(): List<QueryKeyValuePair> {
    val query = query
    val params = ArrayList<QueryKeyValuePair>()
    if (!query.isNullOrBlank()) {
        val components = query.split("&")
        for (component in components) {
            val entries = component.split("=")
            val size = entries.size
            // A component such as "a=b=c" splits into three parts, so it is logged and skipped.
            if (size > 2) {
                Log.warn("Unsupported component size: $size ($component)")
                continue
            }
            // A bare key such as "flag" splits into one part and gets a null value.
            params.add(QueryKeyValuePair(entries[0], if (size == 2) entries[1] else null))
        }
    }
    return params
}

fun URL.androidUri(): Uri = Uri.parse(toString())

fun URL.stringWithoutQuery(): String {
    val uri = toURI()
    // Passing null for the query removes it, while the other components carry over.
    return URI(uri.scheme, uri.userInfo, uri.host, uri.port, uri.path, null, uri.fragment).toString()
}
