/*
 * Reads the app the user picked from the share chooser's broadcast and writes an "Article: shared"
 * event naming that app's package.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/** Told by the share sheet which app the user shared an article with; writes it to analytics. */
class ArticleShareIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // API 33 and up has a typed getter; older versions use the deprecated untyped one. A
        // missing extra is reported as "unknown".
        val target = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        }
        LibraryAnalytics.write(
            Event.create("Article: shared").withAttribute("Target", target?.packageName ?: "unknown")
        )
    }
}
