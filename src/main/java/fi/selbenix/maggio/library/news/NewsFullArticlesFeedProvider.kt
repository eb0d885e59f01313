/*
 * Combines the most recent successfully fetched articles from every tab that has a news feed
 * config into one article list and a table of contents. The constructor maps each feed URL to its
 * tab and fetches each feed once through the provider factory. The article list and sections are
 * then built lazily from those stored feeds, and the feeds are never fetched again. UUID lookups
 * search the same stored feeds to find an article's feed, provider and tab.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.layouts.createDefaultSectionsFromItems
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig

import java.util.UUID

class NewsFullArticlesFeedProvider(
    activeTabs: Array<TabConfiguration>,
    private val excludeArticlePolicy: ((NewsArticle) -> Boolean) = { _ -> false },
): NewsFullArticlesProvider {
    // Keeps tab order and drops tabs without a newsFeedConfig. If two tabs share a URL, the lookup
    // keeps the last tab, but the URL is listed twice, so its articles appear twice.
    private var activeFeedUrls: List<String>
    private var tabConfigurationsLookup = HashMap<String, TabConfiguration>()
    private var currentFeeds = HashMap<String, NewsFeed>()

    init {
        activeFeedUrls =
            activeTabs
                .mapNotNull { tab ->
                    tab.newsFeedConfig?.let {
                        tabConfigurationsLookup[it.url] = tab
                        it.url
                    }
                }
                .toList()
        // Only feeds whose provider has a last successful update are included.
        for (feedUrl in activeFeedUrls) {
            // With no factory, or no last successful update, the URL stays active but has no entry
            // in currentFeeds, so it contributes no articles.
            val feed =
                (NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedUrl))?.getLastSuccessfulUpdate()
            if (feed != null) {
                currentFeeds[feedUrl] = feed
            }
        }
    }

    // On first read this sets the tab's access config on the shared article objects. The exclusion
    // filter runs afterwards, so excluded articles are updated too.
    private val articlesDelegate = lazy {
        activeFeedUrls
            .flatMap {
                val tabConfiguration = tabConfigurationsLookup[it]
                val feedArticles = currentFeeds[it]?.articles ?: emptyArray<NewsArticle>()
                // Each article gets the access rules of the tab its feed belongs to.
                val accessConfig = NewsFeedAccessConfig(
                    tabConfiguration?.newsFeedConfig?.freeFullArticleAccess ?: false,
                    tabConfiguration?.newsFeedConfig?.accessEntitlementsList.orEmpty()
                )
                injectNewsFeedAccessConfig(feedArticles, accessConfig)
                feedArticles.asList()
            }
            .filter { !excludeArticlePolicy(it) }
    }

    override val articles: List<NewsArticle>
        get() = articlesDelegate.value

    // Page numbers are 1-based positions in the flattened, filtered article list. Feeds are walked
    // in the same order and with the same filter as articles. Example: feed A has an untitled
    // section of 3 articles and a "Sport" section of 2, and feed B has 4 articles. The result is A
    // at page 1, Sport at page 4 and B at page 6.
    private val sectionsDelegate = lazy {
        fun flatMapSections(): MutableList<TocViewEntry> {
            var sectionStartIndex = 0
            val tocEntries = mutableListOf<TocViewEntry>()
            activeFeedUrls.forEach { feedUrl ->
                val currentFeed = currentFeeds[feedUrl]
                val newsArticlesForFeed = currentFeed?.articles?.toList()?.filter { !excludeArticlePolicy(it) }
                val newsItemSectionsForFeed = createDefaultSectionsFromItems(newsArticlesForFeed).orEmpty()
                if (!newsArticlesForFeed.isNullOrEmpty()) {
                    tocEntries.add(
                        TocViewEntry(title = tabConfigurationsLookup[feedUrl]?.name ?: "", indentationLevel = 0, pageNumber = sectionStartIndex + 1)
                    )
                    newsItemSectionsForFeed.forEach {
                        // Untitled sections get no entry, but their articles still advance the
                        // page count.
                        if (it.title.isNotEmpty()) {
                            tocEntries.add(
                                TocViewEntry(title = it.title, indentationLevel = 1, pageNumber = sectionStartIndex + 1)
                            )
                        }
                        sectionStartIndex += it.articles.size
                    }
                } else {
                    sectionStartIndex += newsArticlesForFeed?.size ?: 0
                }
            }
            return tocEntries
        }

        flatMapSections()
    }

    override val sections: List<TocViewEntry>
        get() = sectionsDelegate.value

    // Walks the keys in HashMap order, not tab order. Returns null as soon as the factory gives no
    // provider, and throws if no stored feed contains the UUID.
    private fun feedProviderForArticle(uuid: UUID) : NewsFeedProvider? {
        for (key in currentFeeds.keys) {
            val provider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(key) ?: return null
            val currentFeed = currentFeeds[key]
            if (currentFeed?.articles?.find { it.uuid() == uuid } != null) {
                return provider
            }
        }
        throw IllegalStateException("article not found")
    }

    // If several feeds contain the same UUID, HashMap iteration order decides which one is
    // returned.
    private fun feedUrlForArticle(uuid: UUID): String {
        val url = currentFeeds.keys.firstOrNull { key ->
            val currentFeed = currentFeeds[key]
            currentFeed?.articles?.find { it.uuid() == uuid } != null
        } ?: throw IllegalStateException("article not found")
        return url;
    }

    private fun feedForArticle(uuid:UUID) : NewsFeed {
        return currentFeeds[feedUrlForArticle(uuid)]
            ?: throw IllegalStateException("article not found")
    }

    private fun injectNewsFeedAccessConfig(articles: Array<NewsArticle>, newsFeedAccessConfig: NewsFeedAccessConfig) {
        for (article in articles) {
            article.newsFeedAccessConfig = newsFeedAccessConfig
        }
    }

    // An unknown UUID throws from feedProviderForArticle. This returns null only when no provider
    // is available.
    override fun articleContentProviderForArticle(articleUuid: UUID): NewsArticleContentProvider? {
        val newsFeedProvider = feedProviderForArticle(articleUuid)
        return newsFeedProvider?.let { provider ->
            val contentProvider = NewsFeedArticleContentProvider(provider)
            // A second lookup by UUID finds the feed whose configuration supplies the CSS.
            contentProvider.cssForFullHtmlContent = feedForArticle(articleUuid).configuration?.cssForFullHtmlContent
            contentProvider
        }
    }

    // Searches in tab order. A match in a feed whose tab has no config is skipped, and the search
    // continues with later feeds.
    fun articleForPublisherItemId(id: String): Pair<NewsArticle, NewsFeedClientConfiguration>? {
        for (url in activeFeedUrls) {
            val feed = currentFeeds[url] ?: continue
            val article = feed.articles?.firstOrNull { it.publisherAnalyticsId() == id } ?: continue
            val tabConfiguration = tabConfigurationsLookup[url] ?: continue
            val feedConfig = tabConfiguration.newsFeedConfig ?: continue
            return Pair(article, feedConfig)
        }
        return null
    }

    // Searches in tab order over the unfiltered feeds, so it can return articles that
    // excludeArticlePolicy removes from articles.
    private fun firstArticleMatching(f: (NewsArticle) -> Boolean) : NewsArticle? {
        return activeFeedUrls.firstNotNullOfOrNull { url -> currentFeeds[url]?.articles?.firstOrNull(f) }
    }

    override fun articleForUuid(uuid: UUID): NewsArticle? {
        return firstArticleMatching {
            it.uuid() == uuid
        }
    }

    override fun feedAssetDirForArticle(articleUuid: UUID): FeedAssetDir? {
        val newsFeedProvider = feedProviderForArticle(articleUuid)
        return newsFeedProvider?.getAssetDir()
    }

    // Throws IllegalStateException if the article's UUID is not in any stored feed.
    override fun tabIdForArticle(article: NewsArticle): String? {
        val feedUrl = feedUrlForArticle(article.uuid())
        return tabConfigurationsLookup[feedUrl]?.identifier
    }
}
