package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.maggio.library.UserProfile

/**
 * Loads the feeds of all the news tabs of the app config again (at launch, and when the app
 * comes to the foreground). When a round ends with at least one feed loaded, the time is written
 * to [preferences], where [NewsFeedsUpdatesObserver] sees it.
 */
class NewsFeedsUpdater(
    private val userProfile: UserProfile,
    private val preferences: SharedPreferences,
    private val factoryProvider: () -> NewsFeedProviderFactory? = { NewsFeedProviderFactoryHolder.factory },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Starts loading every tab feed; [completion] runs on the main thread when all have answered. */
    fun updateNewsFeeds(completion: () -> Unit) {
        val factory = factoryProvider()
        val providers = userProfile.tabConfigurations
            ?.mapNotNull { it.newsFeedConfig }
            ?.mapNotNull { factory?.getNewsFeedProvider(it) }
            ?.distinct()
            .orEmpty()
        if (providers.isEmpty()) {
            completion()
            return
        }

        var remaining = providers.size
        var anyLoaded = false
        providers.forEach { provider ->
            provider.addListener(object : NewsFeedProvider.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                    provider.removeListener(this)
                    anyLoaded = anyLoaded || feed != null
                    remaining -= 1
                    if (remaining == 0) {
                        if (anyLoaded) {
                            preferences.edit().putLong(NewsFeedsUpdatesObserver.KEY_FEEDS_UPDATED_AT, clock()).apply()
                        }
                        completion()
                    }
                }
            })
            provider.update()
        }
    }
}
