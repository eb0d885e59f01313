/*
 * Keeps one process-wide AppConfigUpdater that configure builds from the caller's arguments plus
 * DistributionServiceProvider, and appConfigUpdater() hands back that instance.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AppConfigUpdate

object AppConfigUpdaterHolder {
    private lateinit var appConfigUpdater: AppConfigUpdater

    /**
     * Must be called after configure. Before that the lateinit field is unset, and Kotlin throws
     * UninitializedPropertyAccessException.
     */
    fun appConfigUpdater(): AppConfigUpdater = appConfigUpdater

    fun configure(
        context: Context,
        appId: String,
        userProfile: UserProfile,
        onAppSyncCompletedCallback: () -> Unit,
        syncBroadcaster: SyncBroadcaster,
        appConfigUpdate: AppConfigUpdate,
    ) {
        appConfigUpdater = AppConfigUpdater(
            context,
            appId,
            DistributionServiceProvider,
            userProfile,
            onAppSyncCompletedCallback,
            syncBroadcaster,
            appConfigUpdate
        )
    }
}
