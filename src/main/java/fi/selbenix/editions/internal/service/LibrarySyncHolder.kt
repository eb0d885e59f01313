/*
 * Holds one process-wide LibrarySync that configure builds from the given collaborators plus the
 * DistributionServiceProvider object, and that librarySync() returns. configure must run before
 * any read, because reading the lateinit property earlier throws
 * UninitializedPropertyAccessException; a later configure call replaces the instance.
 */
package fi.selbenix.editions.internal.service

import android.annotation.SuppressLint
import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import java.util.concurrent.Executor

/**
 * The held LibrarySync is built with a Context and kept in a static field, which this lint
 * suppression silences.
 */
@SuppressLint("StaticFieldLeak")
internal object LibrarySyncHolder {
    lateinit var librarySync: LibrarySync

    fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        syncBroadcaster: SyncBroadcaster,
        isMaggioEnabledProvider: () -> Boolean,
        canSyncIssuesProvider: () -> Boolean,
        issuesEtagStore: IssuesEtagStore,
        storageLocationProvider: () -> StorageOption,
        onError: ((String, Throwable?) -> Unit)?,
        onSyncResult: ((String, Boolean) -> Unit)? = null,
        backgroundExecutor: Executor
    ) {
        // onError becomes errorReporter and onSyncResult becomes onIssuesUpdatedCallback; either
        // may be null.
        this.librarySync = LibrarySync(
            context = context,
            distributionServiceProvider = DistributionServiceProvider,
            backgroundExecutor = backgroundExecutor,
            issueCatalog = issueCatalog,
            syncBroadcaster = syncBroadcaster,
            isMaggioEnabledProvider = isMaggioEnabledProvider,
            canSyncIssuesProvider = canSyncIssuesProvider,
            issuesEtagStore = issuesEtagStore,
            storageLocationProvider = storageLocationProvider,
            errorReporter = onError,
            onIssuesUpdatedCallback = onSyncResult,
        )
    }

    fun librarySync(): LibrarySync = librarySync
}
