package fi.selbenix.maggio.library.news

internal object NewsResponseStore {
    private val responses = hashMapOf<String, NewsFeed>()
    /**
     * Process-wide map, and a later setResponse for the same URL overwrites.
     */
    fun getResponse(url: String): NewsFeed? {
        return responses[url]
    }

    fun setResponse(url: String, feed: NewsFeed) {
        responses[url] = feed
    }
}
