package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsNetworking
import java.net.URL

/**
 * The download of the news for reading offline on the user's request, as [SettingsNewsCache] is given it; nothing
 * asks for one.
 */
class ManualNewsOfflinePrecacher(
    context: Context,
    cache: NewsCache,
    networking: NewsNetworking,
    providerForUrl: (URL) -> NewsFeedProvider?,
    feedUrls: () -> List<URL>,
)
