/*
 * Turns search text into a feed URL, gets a temporal provider for that URL and id, and emits each
 * update of that feed as a SearchResult to observers of getContentAvailable. Providers from
 * earlier searches keep this listener, so the URL check drops their updates and only the latest
 * query reaches the UI. refresh reloads only the latest provider and does nothing before the first
 * successful update.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Abstracts away the search feed from the UI.
 */
class SearchNewsInteractor(urlTemplate: String, private val id: String?) :
        NewsFeedProviderImpl.NewsFeedUpdateListener {

    data class SearchResult(val feed: NewsFeed?)

    private val urlProvider = SearchFeedURLProvider(urlTemplate)

    private fun getFeedProviderFactory(): NewsFeedProviderFactory? {
        return Provider.async?.newsFeedProviderFactory
    }

    private var currentSearchResultFeedProvider: NewsFeedProviderImpl? = null

    private var currentSearchFeedUrl: String? = null

    private val skipLayoutSubject = PublishSubject.create<SearchResult>()

    fun getContentAvailable(): Observable<SearchResult> = skipLayoutSubject

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        if (url != currentSearchFeedUrl) return
        skipLayoutSubject.onNext(SearchResult(feed))
    }

    fun refresh() {
        currentSearchResultFeedProvider?.update()
    }

    fun update(text: String) {
        // Text the URL provider cannot turn into a URL leaves the current search in place.
        val feedUrl = urlProvider.getUrl(text) ?: return
        getFeedProviderFactory()?.getTemporalFeedProvider(feedUrl, id)?.let { provider ->
            currentSearchFeedUrl = feedUrl
            provider.addListener(this)
            provider.update()
            currentSearchResultFeedProvider = provider
        }
    }
}
