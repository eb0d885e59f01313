package fi.selbenix.maggio.library.news

import android.net.Uri

/**
 * Makes the search feed URL for a query from the app config's search URL template, in which
 * "{query}" stands for the URL-encoded query. A blank query has no URL.
 */
class SearchFeedURLProvider(private val urlTemplate: String) {

    fun getUrl(text: String): String? {
        val query = text.trim()
        if (query.isEmpty()) {
            return null
        }
        return urlTemplate.replace(QUERY_PLACEHOLDER, Uri.encode(query))
    }

    private companion object {
        const val QUERY_PLACEHOLDER = "{query}"
    }
}
