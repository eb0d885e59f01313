/*
 * Activity helpers for two cases. When access is denied, an optional dialog can send the user to a
 * configured URI. When sign-in is needed, the preview or regular login screen is started for a
 * result. The dialog texts come from the LocaleContext, while its on/off switch and target URI
 * come from the activity's resources.
 */
@file:JvmName("ActivityHelpers")

package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.timesunion.newsapp.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity

fun onAccessNotAuthorized(
    activity: Activity,
    localeContext: LocaleContext,
) {
    val resources = activity.resources

    // The dialog appears only when this boolean resource is true. Otherwise the call does nothing.
    if (activity.resources.getBoolean(R.bool.m_config_no_auth_dialog_enabled)) {
        AlertDialog.Builder(activity)
            .setTitle(localeContext.getString(R.string.ui_no_issue_auth_dialog_title))
            .setMessage(localeContext.getString(R.string.ui_no_issue_auth_dialog_message))
            .setNegativeButton(localeContext.getString(R.string.ui_no_issue_auth_dialog_close_button), null)
            .setPositiveButton(
                localeContext.getString(R.string.ui_no_issue_auth_dialog_ok_button),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // The URI string is read when the button is clicked, not when the dialog
                        // is built.
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    resources.getString(R.string.m_config_no_auth_dialog_ok_uri),
                                ),
                            ),
                        )
                    }
                },
            )
            .show()
    }
}

const val KEY_KEEP_CURRENT_PAGE = "keep_current_page"

@JvmOverloads
fun startSignInForResult(
    activity: Activity,
    uri: Uri? = null,
    extras: Bundle? = null,
) {
    // Preview deployments open AuthorLoginActivity and all others open LoginActivity. The optional
    // uri becomes the intent's data, and any extras are copied onto it.
    val intent = if (LibraryDeployment.INSTANCE.isPreview()) {
        Intent(Intent.ACTION_VIEW, uri, activity, AuthorLoginActivity::class.java)
    } else {
        Intent(Intent.ACTION_VIEW, uri, activity, LoginActivity::class.java)
    }

    if (extras != null) {
        intent.putExtras(extras)
    }

    // Request code for the sign-in result
    activity.startActivityForResult(intent, 1)
}
