/*
 * Sends one intent's extras to at most one handler. checkIntent tests the candidates in a fixed
 * order and runs only the first one that matches. Articles go through a NotificationArticleOpener
 * that is built anew on each call, and issues go through a new EditionBookmarkOpener. Tabs,
 * section fronts and asset pages go to the callbacks passed in, while external pages and alerts
 * are handled here against the activity. No state is kept between calls.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription as IntentAlertDescription
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.KEY_SECTION_ASSET_NAME
import fi.selbenix.maggio.library.ui.KEY_SECTION_URL_DATA
import fi.selbenix.maggio.library.ui.KEY_TAB_ID
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * Opens what the library activity's intent names (the extras LaunchActivity copies from a tapped
 * notification or a universal link): an article (its publisher item id), an issue at a page (its
 * guid, or its title and product tag), a tab, a section front, an asset page, an external page or
 * an alert to show. Extras of push data that none of these claims go to the notifications manager.
 */
class IntentChecker(
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager?,
    private val goToTab: (String) -> Unit,
    private val openSectionUrl: (UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val remoteArticlePresenter: NewsRemoteArticlePresenter?,
    private val openAsset: (String) -> Unit,
) {
    fun checkIntent(intent: Intent) {
        // An intent without extras does nothing, so the notifications manager never sees it
        // either.
        val extras = intent.extras ?: return
        val articleOpener = articleOpener()
        // The branch order sets the priority: the first true condition wins. For example, an
        // intent that carries both an issue guid and a tab id opens the issue.
        when {
            // Articles come before every other extra, so the opener is built before the when and
            // serves for both the test and the opening.
            articleOpener?.checkNotificationFromIntent(intent) == true -> articleOpener.openArticleFromIntent(intent)
            // Either the guid or the title is enough here. EditionBookmarkOpener tries the guid
            // first and then the title with the product tag.
            extras.getString(NotificationIssueBookmarkDescription.KEY_ISSUE_GUID) != null ||
                extras.getString(NotificationIssueBookmarkDescription.KEY_ISSUE_TITLE) != null -> openIssue(intent)
            extras.getString(KEY_TAB_ID) != null -> goToTab(extras.getString(KEY_TAB_ID)!!)
            // sectionUrl is read twice, once to test it and once to pass it on; the same holds for
            // alertDescription below.
            sectionUrl(intent) != null -> openSectionUrl(sectionUrl(intent)!!)
            extras.getString(KEY_SECTION_ASSET_NAME) != null -> openAsset(extras.getString(KEY_SECTION_ASSET_NAME)!!)
            extras.getString(KEY_EXTERNAL_BROWSER_URL) != null -> openExternal(extras.getString(KEY_EXTERNAL_BROWSER_URL)!!)
            alertDescription(intent) != null -> showAlert(alertDescription(intent)!!)
            // This is the last resort: push data that no branch above claimed, handled only when a
            // manager exists and recognises the bundle.
            notificationsManager?.checkNotificationFromBundle(extras) == true -> notificationsManager.processMessage(extras)
        }
    }

    /** None without the tabs' articles to look in, or while no article opener is set up. */
    private fun articleOpener(): NotificationArticleOpener? {
        if (newsArticleProvider == null) return null
        // Each call asks the factory for a new opener. A missing factory or opener leaves the
        // article branch out.
        val opener = Provider.newsArticleOpenerFactory.value?.newArticleOpener() ?: return null
        return NotificationArticleOpener(activity, opener)
    }

    private fun openIssue(intent: Intent) {
        // The page extra is read through toString, so a String "3" and an Int 3 both give page 3.
        // A missing or unparsable value gives 0, the cover.
        val page = intent.extras?.get(NotificationIssueBookmarkDescription.KEY_ISSUE_PAGE)?.toString()?.toIntOrNull() ?: 0
        EditionBookmarkOpener().openIssue(
            intent.getStringExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_GUID),
            intent.getStringExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_TITLE),
            intent.getStringExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_PRODUCT_TAG),
            page,
        )
    }

    /**
     * The extra is read untyped and cast, so an extra of another type gives null instead of
     * throwing.
     */
    @Suppress("DEPRECATION")
    private fun sectionUrl(intent: Intent): UniversalLinkParserResult.SectionFrontUrl? =
        intent.extras?.get(KEY_SECTION_URL_DATA) as? UniversalLinkParserResult.SectionFrontUrl

    /**
     * API 33 and up uses the typed lookup; older versions use the deprecated one with a safe cast.
     */
    private fun alertDescription(intent: Intent): IntentAlertDescription? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(IntentAlertDescription.EXTRA_KEY, IntentAlertDescription::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(IntentAlertDescription.EXTRA_KEY) as? IntentAlertDescription
        }

    private fun openExternal(url: String) {
        // When no app handles the URL, the failure is only logged and the user sees nothing.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log.warn("No app opens $url")
        }
    }

    private fun showAlert(alert: IntentAlertDescription) {
        // The alert is dropped while the activity is finishing.
        if (activity.isFinishing) return
        // The only button is OK, and it just dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle(alert.title)
            .setMessage(alert.body)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private companion object {
        const val KEY_EXTERNAL_BROWSER_URL = "external_browser_url"
    }
}
