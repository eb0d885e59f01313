/*
 * Finds a news article by its publisher id across the news feeds of the given tab configurations,
 * first in the feeds already loaded and otherwise after refreshing them. Feed providers are
 * fetched from the async provider's factory on every lookup, so while that factory is absent
 * nothing is found. The refresh path puts a one-shot listener on each provider, records which
 * providers have answered, and repeats the in-memory search after each answer until an article
 * turns up or every provider has replied.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

class PushNewsArticleProvider(private val tabConfigurations: Array<TabConfiguration>) {

    private fun getNewsFeedProviderFactory(): NewsFeedProviderFactory? {
        return Provider.async?.newsFeedProviderFactory
    }

    /**
     * Answers from already loaded feeds when it can. Otherwise it refreshes every feed and calls
     * back once one holds the article. If none does, [notFound] is called once every feed has
     * answered (at once when there are no feeds), and callback is never called.
     */
    fun findArticleForPublisherItemId(id: String,
                                      notFound: () -> Unit = {},
                                      callback: (NewsArticle, NewsFeedClientConfiguration) -> Unit) {
        this.articleForPublisherItemId(id)?.let { (article, config) ->
            callback(article, config)
        } ?: run {
            updateFeeds(id, notFound, callback)
        }
    }

    /**
     * Scans tabs in order and returns the first article whose publisherId matches, paired with the
     * configuration of the feed holding it. Tabs without a feed config, a provider or loaded
     * articles are skipped.
     */
    private fun articleForPublisherItemId(publisherId: String): Pair<NewsArticle, NewsFeedClientConfiguration>? =
            tabConfigurations.firstNotNullOfOrNull { tabConfig ->
                tabConfig.newsFeedConfig?.let { feedConfig ->
                    getNewsFeedProviderFactory()?.getNewsFeedProvider(feedConfig)?.feed?.run {
                        articles?.firstOrNull { article ->
                            article.publisherId == publisherId
                        }?.let { article -> article to feedConfig }
                    }
                }
            }

    private fun updateFeeds(publisherId: String,
                            notFound: () -> Unit,
                            callback: (NewsArticle, NewsFeedClientConfiguration) -> Unit) {
        var articleFound = false

        val clientConfigs = tabConfigurations.mapNotNull {
            it.newsFeedConfig
        }

        val providers = clientConfigs.mapNotNull {
            getNewsFeedProviderFactory()?.getNewsFeedProvider(it)
        }

        // Each provider starts as not yet answered, and this map decides when every feed has
        // reported.
        val providerImpls = providers.associateWithTo(mutableMapOf()) { false }
        if (providers.isEmpty()) {
            notFound()
            return
        }

        providers.forEach { provider ->
            provider.addListener(object : NewsFeedProviderImpl.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                    // Removed first, so later updates of the same feed don't run this lookup
                    // again.
                    provider.removeListener(this)
                    providerImpls[provider] = true
                    // Report the article only once, from whichever feed finds it first
                    if (articleFound) return
                    // Searches every feed again, not only the one that just answered.
                    articleForPublisherItemId(publisherId)?.let { (article, config) ->
                        articleFound = true
                        callback(article, config)
                    } ?: run {
                        // Example: with three feeds and no match, notFound fires only on the third
                        // answer. articleFound then keeps any later answer from calling back.
                        if (providerImpls.values.all { it }) {
                            articleFound = true
                            notFound()
                        }
                    }
                }
            })
            provider.update()
        }
    }
}
