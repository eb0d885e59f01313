package fi.selbenix.maggio.library

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.timesunion.newsapp.R
import fi.selbenix.maggio.library.news.viewsUnder
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The purchase-flow pages (web views) shown in [activity], once one has loaded its HTML. */
internal fun awaitPurchaseFlowPages(activity: Activity): List<WebView> {
    fun pages() = shownViews(activity).filterIsInstance<WebView>().filter { it.id == R.id.m_purchase_flow_web_view }
    awaitOnMainLooper { pages().any { shadowOf(it).lastLoadDataWithBaseURL != null } }
    return pages()
}

/** Clicks the shown view described (content description) as [description], e.g. a top bar button. */
internal fun tapDescribed(activity: Activity, description: String) {
    shownViews(activity).first { it.contentDescription?.toString() == description }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun shownViews(activity: Activity): List<View> = viewsUnder(activity.window.decorView).filter { it.isShown }

/** The welcome page's Sign in link, then the sign-in dialog's fields and its Sign in button. */
internal fun signIn(library: Activity, user: String, password: String) {
    val page = awaitPurchaseFlowPages(library).single()
    assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "purchase-flow://sign-in"))
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    dialog.findViewById<EditText>(R.id.m_oauth2_user_name).setText(user)
    dialog.findViewById<EditText>(R.id.m_oauth2_password).setText(password)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
