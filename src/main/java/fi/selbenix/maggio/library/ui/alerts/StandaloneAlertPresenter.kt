package fi.selbenix.maggio.library.ui.alerts

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Shows the alert that the app config names (AppConfig.alertConfiguration) over the library. A
 * "once" alert is shown once per identifier; any other nag type each time the library resumes,
 * but never twice at the same time. A button with an action URL opens it.
 */
class StandaloneAlertPresenter(private val activity: Activity, private val scope: CoroutineScope) {
    private var shownDialog: AlertDialog? = null

    fun showAppConfigAlertIfNeeded(userProfile: UserProfile) {
        val alert = userProfile.appConfig?.alertConfiguration ?: return
        if (alert.title.isNullOrEmpty() && alert.message.isNullOrEmpty()) return
        if (shownDialog?.isShowing == true) return
        val preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val once = alert.nagType == NAG_TYPE_ONCE
        val identifier = alert.identifier
        if (once && identifier != null && preferences.getBoolean(identifier, false)) return

        // Shown from the activity's scope, so a dialog is never put on a destroyed activity.
        scope.launch {
            if (activity.isFinishing) return@launch
            if (once && identifier != null) {
                preferences.edit().putBoolean(identifier, true).apply()
            }
            val dialog = buildDialog(alert).also { it.show() }
            shownDialog = dialog
            try {
                awaitCancellation()
            } finally {
                dialog.dismiss()
            }
        }
    }

    private fun buildDialog(alert: AlertDescription): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        alert.title?.let { builder.setTitle(it) }
        alert.message?.let { builder.setMessage(it) }
        val buttons = alert.buttons.orEmpty().filter { !it.title.isNullOrEmpty() }
        if (buttons.isEmpty()) {
            builder.setPositiveButton(activity.getString(R.string.ui_neutral_button_title), null)
        }
        // An AlertDialog has three button slots; the config's buttons fill them in order.
        buttons.take(3).forEachIndexed { index, button ->
            val listener = { _: android.content.DialogInterface, _: Int ->
                button.actionUrl?.takeIf { it.isNotBlank() }?.let { CommonIntentLauncher.openUrl(it, activity) }
                Unit
            }
            when (index) {
                0 -> builder.setPositiveButton(button.title, listener)
                1 -> builder.setNegativeButton(button.title, listener)
                else -> builder.setNeutralButton(button.title, listener)
            }
        }
        return builder.create()
    }

    private companion object {
        const val PREFERENCES_NAME = "standalone_alerts"
        const val NAG_TYPE_ONCE = "once"
    }
}
