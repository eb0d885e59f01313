/*
 * Keeps the latest feed for each URL in a process-wide map, and every access is synchronized on
 * the object so threads see consistent contents.
 */
package fi.selbenix.maggio.library.news

internal object NewsResponseStore {
    private val responses = hashMapOf<String, NewsFeed>()
    @Synchronized
    fun getResponse(url: String): NewsFeed? {
        return responses[url]
    }

    /** Every feed stored, in no particular order. */
    @Synchronized
    fun allResponses(): List<NewsFeed> {
        return responses.values.toList()
    }

    @Synchronized
    fun setResponse(url: String, feed: NewsFeed) {
        // Replaces any earlier feed for the URL.
        responses[url] = feed
    }
}
