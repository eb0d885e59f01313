/*
 * Shows a cancelable alert saying the user has no news access, with an optional sign-in button.
 */
package fi.selbenix.maggio.library.news

import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.timesunion.newsapp.R

import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.model.NoNewsAccessPaywallConfiguration
import fi.selbenix.maggio.library.ui.SignInCallbacks

public fun showNoNewsAccessPaywallAlert(
    context: Context,
    localeContext: LocaleContext,
    configuration: NoNewsAccessPaywallConfiguration?,
    showSignIn: Boolean,
    showLoginCallbacks: SignInCallbacks?,
) {
    val builder = AlertDialog.Builder(context)
    // Title and text fall back separately, so a configuration with a title but no text shows the
    // default message.
    val title: String = configuration?.title ?: localeContext.getString(R.string.ui_news_no_access_title)
    val text: String = configuration?.text ?: localeContext.getString(R.string.ui_news_no_access_message)
    builder.setTitle(title)
    builder.setMessage(text)
    builder.setCancelable(true)
    if (showSignIn) {
        // With null callbacks, pressing the button only dismisses the dialog.
        builder.setNeutralButton(localeContext.getString(R.string.ui_login_sign_in)) { _, _ ->
            showLoginCallbacks?.showLogin()
        }
    }
    // Errors from creating or showing the dialog are logged and not passed on, so the caller never
    // sees them.
    try {
        builder.create().show()
    } catch (ex: Exception) {
        Log.error(ex)
    }
}
