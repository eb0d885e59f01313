/*
 * Finds a news article by UUID, returning it together with the tab it was found in. It first
 * searches the latest successful update of each feed provider for the configured tabs. If that
 * fails, it checks the last remotely downloaded article. configuredInstance is a shared, settable
 * slot for one tracker.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import java.util.UUID

class NewsArticlesTracker(
    private val tabConfigurations: Array<TabConfiguration>
) {

    companion object {
        var configuredInstance: NewsArticlesTracker? = null
    }

    private val newsFeedProviderFactoryHolder: NewsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder

    var latestRemoteArticleDownloaded: NewsArticle? = null

    /**
     * Returns the first match in tab order, then article order. A null uuid returns null straight
     * away.
     */
    fun findArticle(uuid: UUID?): ArticleSearchResult? {

        if (uuid != null) {
            // Grab all the newsFeedProviders for NFC(NewsFeedConfiguration) configurations
            val newsFeedProviders = tabConfigurations.let { tabConfigurations ->

                val tabsAndUrls: List<Pair<String, TabConfiguration>> = tabConfigurations.mapNotNull {
                    // Tabs without a news feed config or URL are skipped.
                    it.newsFeedConfig?.url?.let { url ->
                        Pair(url, it)
                    }
                }
                val urlAndNewsFeedProviders: List<Pair<NewsFeedProvider, TabConfiguration>> = tabsAndUrls.mapNotNull {
                    // When the holder's factory is null, or it returns no provider for a URL, that
                    // tab is dropped. With no factory at all, only the remote fallback can match.
                    newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(it.first)?.let { newsFeedProvider ->
                        Pair(newsFeedProvider, it.second)
                    }
                }

                urlAndNewsFeedProviders
            }

            // Search for the article in every newsFeedProvider
            newsFeedProviders.forEach {

                val newsFeedProvider = it.first
                val newsFeedTabConfiguration = it.second

                // Only the last successful update is searched. A provider that has never updated
                // successfully contributes no articles.
                val lastSuccessfulUpdateOrNull = newsFeedProvider.getLastSuccessfulUpdate()
                lastSuccessfulUpdateOrNull?.getArticles()?.forEach { article ->
                    if (article.uuid() == uuid) {
                        return ArticleSearchResult(article, newsFeedTabConfiguration)
                    }
                }
            }
            // No article in newsFeedProvider found, search if latest downloaded article from URI is to be found
            latestRemoteArticleDownloaded?.let { article ->
                if (article.uuid() == uuid) {
                    // A null tab configuration marks the result as the remote article rather than
                    // a feed article.
                    return ArticleSearchResult(article, null)
                }
            }
        }
        return null
    }
}
