package fi.selbenix.maggio.library.event

import android.content.SharedPreferences
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticle

private const val KEY_FIRST_LAUNCH = "First launch"

/** Writes the "First launch" event on the first launch of the app after install, only once. */
fun registerFirstLaunchIfNeeded(preferences: SharedPreferences) {
    if (preferences.contains(KEY_FIRST_LAUNCH)) return
    LibraryAnalytics.write(Event.create("First launch"))
    preferences.edit().putBoolean(KEY_FIRST_LAUNCH, true).apply()
}

/** A link button of the settings page was tapped. */
fun onSettingsExternalLinkTapped(url: String) {
    LibraryAnalytics.write(Event.create("Settings: external link tapped").withAttribute("Url", url))
}

/** The share sheet of an article was opened. */
fun onShareSheetOpen() {
    LibraryAnalytics.write(Event.create("Article: share sheet opened"))
}

/** A link in an article's page was tapped. */
fun onLinkClickedFromArticle(url: String, article: NewsArticle) {
    LibraryAnalytics.write(
        Event.create("Article: link tapped")
            .withAttribute("Url", url)
            .withAttribute("PublisherId", article.publisherId)
            .withAttribute("ContentHash", article.contentHash)
    )
}
