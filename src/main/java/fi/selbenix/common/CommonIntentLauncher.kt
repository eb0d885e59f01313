package fi.selbenix.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Opens web links. [openUrl] asks the browser for a Custom Tab (the browser's in-app view, tinted
 * with the configured color) through the Custom Tabs intent extras; browsers without Custom Tabs
 * open the link as usual. [openUrlInExternalBrowser] always opens the browser itself.
 */
object CommonIntentLauncher {
    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
    private const val EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"

    private var toolbarColor: Int? = null

    /** The toolbar color of the Custom Tabs that [openUrl] opens. */
    @JvmStatic
    fun configureCommonIntentLauncher(tintColor: Int) {
        toolbarColor = tintColor
    }

    @JvmStatic
    fun openUrl(url: String, context: Context) {
        val intent = viewIntent(url, context)
        val extras = Bundle()
        // A null session binder asks for a Custom Tab without a bound service.
        extras.putBinder(EXTRA_SESSION, null)
        intent.putExtras(extras)
        toolbarColor?.let { intent.putExtra(EXTRA_TOOLBAR_COLOR, it) }
        start(context, intent, url)
    }

    @JvmStatic
    fun openUrlInExternalBrowser(url: String, context: Context?) {
        context ?: return
        start(context, viewIntent(url, context), url)
    }

    private fun viewIntent(url: String, context: Context): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

    private fun start(context: Context, intent: Intent, url: String) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.warn("No app to open $url", e)
        }
    }
}
