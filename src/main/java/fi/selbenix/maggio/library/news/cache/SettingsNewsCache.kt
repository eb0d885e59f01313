package fi.selbenix.maggio.library.news.cache

import fi.selbenix.maggio.library.event.LibraryAnalytics
import kotlinx.coroutines.CoroutineScope

/**
 * The offline news cache as the app holds it for the settings ([fi.selbenix.maggio.library.AsyncProvider.settingsNewsCache]);
 * no screen works it. The cache is filled after each load of the tab feeds ([NewsOfflinePrecacher]).
 */
class SettingsNewsCache(
    scope: CoroutineScope,
    analytics: LibraryAnalytics,
    cache: NewsCache,
    lifecycle: ManualNewsOfflinePrecacher,
)
