/*
 * Builds the Intent that opens LibraryActivity from an incoming launch intent, carrying over the
 * extras it recognizes. Notification-related string and parcelable extras are copied first, and
 * each one tags the launch source as a notification. A data URI, if present, is then run through a
 * script-driven link parser, and the parsed result becomes extras. URIs the parser does not match
 * are either matched against the login scheme or passed on raw. Later writes replace earlier ones
 * under the same key, so link results take precedence over notification extras.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import android.os.Build

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * Extra key holding an IntentSource value; each branch below overwrites it, so the last matching
 * branch decides the stored source.
 */
const val KEY_SOURCE = "intent-source"
const val KEY_SAVED_ARTICLE_SOURCE = "saved-article-source"

const val KEY_TAB_ID = "tab-id"
const val KEY_UNHANDLED_UNIVERSAL_LINK = "unhandled-universal-link"
const val KEY_SECTION_URL_DATA = "section-url-data"
const val KEY_SECTION_ASSET_NAME = "section-asset-name"

/**
 * With a null intent, the result is a bare LibraryActivity intent whose only possible additions
 * are the newTask flags.
 */
fun intentWithExtras(context: Context, intent: Intent?, config: AppConfig?, newTask: Boolean):Intent {
    return Intent(context, LibraryActivity::class.java).apply {
        intent?.let { source ->

            source.getStringExtra("publisher_item_id")?.let { id ->
                putExtra("publisher_item_id", id)
                // Every copied notification extra sets the same source again; putExtra replaces
                // the value, so repeating it is harmless.
                putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
            }

            // On API 33 and above the typed overload is used; older versions use the deprecated
            // call, where the safe cast turns a value of another type into null.
            val notificationAlertDescription = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                source.getParcelableExtra(
                    "notification_description",
                    NotificationAlertDescription::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                source.getParcelableExtra("notification_description") as? NotificationAlertDescription
            }
            notificationAlertDescription?.let { alert ->
                putExtra("notification_description", alert)
                putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
            }

            source.getStringExtra("external_browser_url")?.let { url ->
                putExtra("external_browser_url", url)
                putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
            }
            source.getStringExtra("issue-guid")?.let { guid ->
                putExtra("issue-guid", guid)
                putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
            }
            source.getStringExtra("issue-title")?.let { title ->
                putExtra("issue-title", title)
                putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
            }
            source.getStringExtra("issue-product-tag")?.let { tag ->
                putExtra("issue-product-tag", tag)
                putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
            }
            source.getStringExtra("issue-page")?.let{  issuePage ->
                putExtra("issue-page", issuePage)
                putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
            }
            // Runs after the notification copies, so keys written here replace them; for example,
            // an Article result replaces a notification's publisher_item_id and switches the
            // source to UNIVERSAL_LINK.
            source.data?.let { uri ->
                Log.debug("found universal link $uri")
                var handled = false
                // Without a parser script in the config, parsing is skipped and the URI goes
                // straight to the login-scheme check and the raw fallback.
                config?.newsConfig?.universalLinkParserJs?.let { js ->
                    val parser = UniversalLinkParser(js)
                    val result = parser.parse(uri.toString())
                    when (result) {
                        is UniversalLinkParserResult.Article -> {
                            Log.debug("Article ID found: ${result.id}")
                            putExtra("publisher_item_id", result.id)
                            putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                            handled = true
                        }
                        is UniversalLinkParserResult.SectionFront -> {
                            putExtra(KEY_TAB_ID, result.tabId)
                            putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                            handled = true
                        }
                        is UniversalLinkParserResult.SectionFrontUrl -> {
                            // Stores the whole result object under one key, rather than its
                            // individual fields.
                            putExtra(KEY_SECTION_URL_DATA, result)
                            putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                            handled = true
                        }
                        is UniversalLinkParserResult.Edition.Id -> {
                            putExtra("issue-guid", result.id)
                            // Sets both the issue GUID and the page, so any issue-page copied from
                            // a notification is replaced.
                            putExtra("issue-page", result.page)
                            putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                            handled = true
                        }
                        is UniversalLinkParserResult.Edition.Title -> {
                            putExtra("issue-title", result.title)
                            putExtra("issue-product-tag", result.productTag)
                            putExtra("issue-page", result.page)
                            putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                            handled = true
                        }
                        is UniversalLinkParserResult.SectionAsset -> {
                            putExtra(KEY_SECTION_ASSET_NAME, result.name)
                            putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                            handled = true
                        }
                        is UniversalLinkParserResult.None -> {
                            // Another attempt to handle the link is made below
                        }
                    }
                    // Called after every result, including None; it is not reached if parse
                    // throws.
                    parser.invalidate()
                }
                // Any data URI forces a new, cleared task, whatever newTask is.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                // Checked only when no parser result applied; consume removes the held
                // ArticleContext, so a later call finds nothing, and the link counts as handled
                // even when no context was stored.
                if (!handled && context.getString(R.string.m_login_url_scheme) == uri.scheme) {
                    (TemporaryObjectHolder.consume("ArticleContext") as ArticleContext?)?.let { articleContext ->
                        putExtra("publisher_item_id", articleContext.publisherId)
                        putExtra(KEY_SAVED_ARTICLE_SOURCE, articleContext.source)
                    }
                    handled = true
                }
                if (!handled) {
                    // Just pass the URL to LibraryActivity
                    Log.warn {
                        "Could not handle universal link URL: $uri"
                    }
                    // Passes the raw URI string on, so LibraryActivity can still act on links that
                    // were not recognized here.
                    putExtra(KEY_UNHANDLED_UNIVERSAL_LINK, uri.toString())
                    putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                }
            }
        }

        // addFlags ORs the flags in, so when a data URI has already set them this adds nothing.
        if (newTask) {
            // Clear the back stack and start in a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
    }
}
