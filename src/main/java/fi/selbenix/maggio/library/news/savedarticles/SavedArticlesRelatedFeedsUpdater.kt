package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * Loads again the feeds that show the user's own articles when the saved articles change (not on
 * their first value): the feeds at [relatedFeedUrls], or, when that is null, the tab feeds that are
 * requested with the user's authorization (sendAuthorizationHeader), as such feeds are made per user.
 */
class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    private val relatedFeedUrls: Collection<String>?,
    savedArticles: Observable<out Collection<NewsArticle>>,
    disposeBag: CompositeDisposable,
    private val factoryProvider: () -> NewsFeedProviderFactory? = { NewsFeedProviderFactoryHolder.factory },
) {
    init {
        savedArticles
            .map { articles -> articles.map(::NewsArticleIdentification).toSet() }
            .distinctUntilChanged()
            .skip(1)
            .subscribe({ updateRelatedFeeds() }, { Log.error(it) })
            .disposeIn(disposeBag)
    }

    private fun updateRelatedFeeds() {
        val factory = factoryProvider() ?: return
        val configurations = userProfile.tabConfigurations?.mapNotNull { it.newsFeedConfig }.orEmpty()
        val urls = relatedFeedUrls
            ?: configurations.filter { it.sendAuthorizationHeader }.map { it.url }
        urls.distinct().forEach { url -> factory.getNewsFeedProvider(url)?.update() }
    }
}
