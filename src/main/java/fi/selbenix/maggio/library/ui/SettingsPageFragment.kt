/*
 * Builds the settings page entirely in code as a vertical list inside a scroll view, coloured with
 * the background and foreground colour groups that newInstance puts into the arguments and
 * onCreate reads back. The user profile is read from Provider.static at each use rather than held.
 * A storage pick goes through SettingsPageInteractor, which stores it and restarts the app. The
 * back button asks the fragment presenter to pop the page first and falls back to the parent
 * fragment manager.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R

/**
 * The settings page opened from the top bar: where downloads are stored, the notification
 * settings, signing out, the app config's extra link groups and the app's debug information.
 */
class SettingsPageFragment : Fragment() {

    /**
     * A getter, not a stored value, so each use sees whatever profile Provider.static holds at
     * that moment.
     */
    private val userProfile: UserProfile
        get() = Provider.static.userProfile

    /**
     * Defaults that stay in place when the arguments lack a colour; they are resolved for the
     * current theme only when the view is built.
     */
    private var backgroundColor: ColorGroup = ColorGroup.defaultBackground
    private var foregroundColor: ColorGroup = ColorGroup.defaultForeground

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each colour is taken only when the argument exists, so a fragment made without
        // newInstance keeps the defaults.
        val arguments = arguments
        @Suppress("DEPRECATION")
        arguments?.getParcelable<ColorGroup>(KEY_BACKGROUND_COLOR)?.let { backgroundColor = it }
        @Suppress("DEPRECATION")
        arguments?.getParcelable<ColorGroup>(KEY_FOREGROUND_COLOR)?.let { foregroundColor = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val foreground = foregroundColor.colorForCurrentTheme(context)
        val padding = resources.getDimensionPixelSize(R.dimen.m_activity_horizontal_margin)

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        // Header: back and title.
        content.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(Button(context).apply {
                text = getString(R.string.ui_back_button)
                setOnClickListener { close() }
            })
            addView(titleView(getString(R.string.ui_settings_title), foreground, 22f))
        })

        // Storage location.
        content.addView(titleView(getString(R.string.ui_settings_storage_location), foreground, 18f))
        // The external choice is enabled when an SD card files dir exists, and also whenever the
        // profile already uses external storage, so the checked current setting is not shown
        // disabled.
        val sdCardAvailable = StorageOption.sdCardFilesDir(context) != null
        val current = userProfile.storageLocation
        content.addView(RadioGroup(context).apply {
            orientation = RadioGroup.VERTICAL
            val internal = RadioButton(context).apply {
                id = View.generateViewId()
                text = getString(R.string.ui_settings_storage_internal)
                setTextColor(foreground)
            }
            val external = RadioButton(context).apply {
                id = View.generateViewId()
                text = getString(R.string.ui_settings_storage_external)
                setTextColor(foreground)
                isEnabled = sdCardAvailable || current == StorageOption.EXTERNAL
            }
            addView(internal)
            addView(external)
            // The initial selection is made before the listener is attached, so building the page
            // does not report a change; a later pick goes to SettingsPageInteractor, which does
            // nothing for the current location and otherwise stores it and restarts the app.
            check(if (current == StorageOption.EXTERNAL) external.id else internal.id)
            setOnCheckedChangeListener { _, checkedId ->
                val option = if (checkedId == external.id) StorageOption.EXTERNAL else StorageOption.INTERNAL
                // Without an attached activity the pick is not stored.
                activity?.let { SettingsPageInteractor.setStorageLocation(userProfile, option, it) }
            }
        })

        // Notifications.
        content.addView(Button(context).apply {
            text = getString(R.string.ui_settings_notifications)
            setOnClickListener {
                // Nothing happens while no navigation coordinator is set.
                Provider.navigationCoordinator.value?.showPushNotificationSettingsUI()
            }
        })

        // Extra link groups of the app config.
        userProfile.appConfig?.settingsViewConfiguration?.extraGroups?.takeIf { it.isNotEmpty() }?.let { groups ->
            SettingsExtraGroupsConfigurator.configureExtraGroups(groups, content, content.childCount, inflater)
        }

        // Sign out, for a signed-in user.
        if (userProfile.isAuthenticated) {
            content.addView(Button(context).apply {
                text = getString(R.string.ui_settings_log_out)
                setOnClickListener {
                    // The button hides itself after starting the sign-out, so it cannot be pressed
                    // again while the page stays open.
                    LogOutInteractor().logOut(false)
                    visibility = View.GONE
                }
            })
        }

        // Debug information.
        content.addView(titleView(getString(R.string.ui_settings_debug_info), foreground, 18f))
        content.addView(TextView(context).apply {
            setTextColor(foreground)
            // Selectable so the debug lines can be copied.
            setTextIsSelectable(true)
            text = debugInfo()
        })

        return ScrollView(context).apply {
            setBackgroundColor(backgroundColor.colorForCurrentTheme(context))
            // A clickable root consumes touches on empty areas instead of letting them pass to
            // views behind the page.
            isClickable = true
            addView(content)
        }
    }

    private fun titleView(title: String, color: Int, sizeSp: Float) = TextView(requireContext()).apply {
        text = title
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        // Half the activity margin on every side, so titles sit inside the content's full-margin
        // padding.
        val padding = resources.getDimensionPixelSize(R.dimen.m_activity_horizontal_margin) / 2
        setPadding(padding, padding, padding, padding)
    }

    private fun debugInfo(): String {
        val context = requireContext()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val appConfig = userProfile.appConfig
        // listOfNotNull drops the app id line when there is no app config or no app id, leaving
        // four lines: version, package name, storage and signed-in state. A null versionName shows
        // as "-".
        return listOfNotNull(
            getString(R.string.ui_settings_version, packageInfo.versionName ?: "-"),
            "${context.packageName}",
            appConfig?.richieAppId?.let { "App id: $it" },
            "Storage: ${userProfile.storageLocation}",
            "Signed in: ${userProfile.isAuthenticated}",
        ).joinToString("\n")
    }

    private fun close() {
        // The fragment presenter gets the first chance to close the page; only when there is none,
        // or it pops nothing, is the parent fragment manager's back stack popped.
        val presenter = Provider.fragmentPresenter.value
        if (presenter == null || !presenter.popFragment()) {
            parentFragmentManager.popBackStack()
        }
    }

    companion object {
        private const val KEY_CHANGE_NAVIGATION_MODE = "change_navigation_mode"
        private const val KEY_BACKGROUND_COLOR = "background_color"
        private const val KEY_FOREGROUND_COLOR = "foreground_color"

        /**
         * [changeNavigationMode]: the page was opened from the top bar over the tabs.
         */
        @JvmStatic
        fun newInstance(changeNavigationMode: Boolean, backgroundColor: ColorGroup, colorGroup: ColorGroup): SettingsPageFragment =
            SettingsPageFragment().apply {
                // Colours travel as parcelables in the arguments, so onCreate can read them back,
                // also when the fragment is recreated.
                arguments = Bundle().apply {
                    putBoolean(KEY_CHANGE_NAVIGATION_MODE, changeNavigationMode)
                    putParcelable(KEY_BACKGROUND_COLOR, backgroundColor)
                    putParcelable(KEY_FOREGROUND_COLOR, colorGroup)
                }
            }
    }
}
