package fi.selbenix.maggio.library

import android.app.Activity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.editions.internal.util.LocaleContext
import java.util.Date

/** Checks for new release using Google Play Core API & informs the user when a downloaded update is ready */
class InAppUpdater @JvmOverloads constructor(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val snackbarView: View, // View the Snackbar is attached to
    private val localeContext: LocaleContext,
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity),
) {
    private var isDestroyed = false
    private var lastFlexibleUpdateShown: Date? = null
    private var installListener: InstallStateUpdatedListener? = null

    fun checkForUpdates() {
        // This check runs before the enabled check and needs no Play call; the timestamp is set
        // when a flexible flow starts, whatever its result.
        lastFlexibleUpdateShown?.let {
            if ((Date().time - it.time) < FLEXIBLE_UPDATE_SHOW_INTERVAL) {
                return
            }
        }

        if (!config.isEnabled) {
            return
        }

        // Results arrive on the main thread because the handler may start the update UI.
        appUpdateManager.appUpdateInfo.addOnSuccessListener(TaskExecutors.MAIN_THREAD, OnSuccessListener { appUpdateInfo ->
            // Nothing new is available
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UNKNOWN
                || appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                return@OnSuccessListener
            }

            // An update started earlier is still in progress
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // Resumes the earlier update as IMMEDIATE without checking staleness or the
                // allowed types.
                startUpdate(appUpdateInfo, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())
                return@OnSuccessListener
            }

            // There is a new update available
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // How many days the installed version has been stale decides the update type
                val versionDiff = appUpdateInfo.clientVersionStalenessDays() ?: 0
                // Both thresholds are in days of staleness, and immediate wins when both match.
                // Example: 10 stale days with immediate 7 and flexible 3 gives IMMEDIATE if
                // allowed, otherwise FLEXIBLE. A null staleness counts as 0, so only a threshold
                // of 0 or less can match it.
                val showImmediateUpdate = versionDiff >= config.immediateUpdateThreshold
                val showFlexibleUpdate = versionDiff >= config.flexibleUpdateThreshold
                val options: AppUpdateOptions? = when {
                    showImmediateUpdate -> {
                        // Prefer immediate update, fall back to flexible if immediate is not allowed
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())) {
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                        } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())) {
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                        } else {
                            null
                        }
                    }
                    showFlexibleUpdate -> {
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())) {
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                        } else {
                            null
                        }
                    }
                    else -> {
                        null
                    }
                }

                options?.let { updateOptions ->
                    startUpdate(appUpdateInfo, updateOptions)
                }
            } else {
                fi.selbenix.common.Log.warn { "Unknown update availability: ${appUpdateInfo.updateAvailability()}" }
            }
        })
    }

    private fun startUpdate(appUpdateInfo: AppUpdateInfo, appUpdateOptions: AppUpdateOptions) {
        // The flag is only read here and before the snackbar; onDestroy also unregisters a
        // registered install listener.
        if (isDestroyed) {
            return // Don't execute any callbacks if we are already destroyed
        }

        if (appUpdateOptions.appUpdateType() == AppUpdateType.FLEXIBLE) {
            lastFlexibleUpdateShown = Date() // Limit how often the flexible update is offered
        }

        val updateResult = appUpdateManager.startUpdateFlow(
            appUpdateInfo,
            activity,
            appUpdateOptions,
        )

        updateResult.addOnSuccessListener(TaskExecutors.MAIN_THREAD, OnSuccessListener { resultCode ->
            val updateType = appUpdateOptions.appUpdateType()
            if (updateType == AppUpdateType.IMMEDIATE && resultCode != null && resultCode == Activity.RESULT_CANCELED) {
                System.exit(0) // Immediate update must be done, terminate if cancelled
                return@OnSuccessListener
            }

            // Reached by a non-immediate cancel, a null code or any other non-OK code; none of
            // these starts monitoring.
            if (resultCode == null || resultCode != Activity.RESULT_OK) {
                fi.selbenix.common.Log.warn { "Update failed with result: $resultCode" }
                return@OnSuccessListener // Update flow did not succeed
            }

            if (updateType == AppUpdateType.FLEXIBLE) {
                monitorFlexibleUpdate() // Monitor progress of the background download
            }
        })
    }

    private fun monitorFlexibleUpdate() {
        // Notify the user once the download is done and stop listening when the update has finished
        var installStateUpdatedListener: InstallStateUpdatedListener? = null
        // Declared as a nullable var first so the lambda can refer to itself and unregister from
        // inside its own callback.
        installStateUpdatedListener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateCompletedNotification()
            }
            // DOWNLOADED also ends monitoring, so the snackbar is shown at most once per monitored
            // download; later install states are not observed.
            if (state.installStatus() == InstallStatus.INSTALLED || state.installStatus() == InstallStatus.CANCELED || state.installStatus() == InstallStatus.FAILED || state.installStatus() == InstallStatus.DOWNLOADED) {
                installStateUpdatedListener?.let { listener ->
                    appUpdateManager.unregisterListener(listener)
                }
            }
        }
        appUpdateManager.registerListener(installStateUpdatedListener)
        installListener = installStateUpdatedListener
    }

    private fun showUpdateCompletedNotification() {
        if (isDestroyed) {
            return // Don't execute any callbacks if we are already destroyed
        }

        val notificationText = localeContext.getString(R.string.ui_app_update_snackbar_title)

        // Show notification & inform user that update is now ready to be installed
        Snackbar.make(snackbarView, notificationText, Snackbar.LENGTH_INDEFINITE).apply {
            val snackbarActionText = localeContext.getString(R.string.ui_app_update_snackbar_button)
            setAction(snackbarActionText) {
                // Installs the downloaded update, which restarts the app.
                appUpdateManager.completeUpdate()
            }
            setActionTextColor(ResourcesCompat.getColor(activity.resources, R.color.m_app_update_button_color, null))
            show()
        }
    }

    fun onDestroy() {
        isDestroyed = true
        installListener?.let { appUpdateManager.unregisterListener(it) }
        installListener = null
    }

    companion object {
        /**
         * 20 hours in milliseconds, 20 * 60 * 60 * 1000 = 72,000,000, so a flexible prompt shown
         * at 08:00 is not offered again before 04:00 the next day.
         */
        private const val FLEXIBLE_UPDATE_SHOW_INTERVAL = 20 * 60 * 60 * 1000L // Minimum time between flexible update prompts
    }
}
