/*
 * Opens the news article named in a notification tap intent, and shows a short toast if the
 * article cannot be opened.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import android.widget.Toast

import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener

class NotificationArticleOpener(
    private val context: Context,
    private val newsArticleOpener: NewsArticleOpener
) {
    fun checkNotificationFromIntent(intent: Intent): Boolean {
        return intent.extras?.getString(NotificationAlertPresenter.KEY_PUBLISHER_ITEM_ID) != null
    }

    /**
     * Callers must first get true from checkNotificationFromIntent, because a missing item id
     * extra makes the non-null assertion below throw.
     */
    fun openArticleFromIntent(intent: Intent) {
        intent.extras?.let { extras ->
            extras.getString(NotificationAlertPresenter.KEY_PUBLISHER_ITEM_ID)!!.let { articleId ->
                newsArticleOpener.openArticleId(articleId, PageViewEventListener.PageViewEventNavigationSource.PUSH_NOTIFICATION, false) { success ->
                    if (!success) {
                        // Only a failed open gives feedback; a successful open shows nothing here.
                        Toast.makeText(context, "Unable to download article", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
