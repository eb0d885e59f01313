/*
 * Writes the editions configuration into process-wide singletons: the networking holder, the
 * distribution service provider, the dist URL provider, the entitlements initializer and the issue
 * downloader. configure fills them in dependency order and loads the catalog last. Calling it
 * again replaces what each singleton held.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.preference.PreferenceManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProviderHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.PublisherDataStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.net.URL

/**
 * Sets up the e-paper issues around the app's issue catalog: the content and distribution service
 * requests (issues list with its ETag), the publisher host (entitlements and download info), the
 * issue downloader, and the first load of the saved issues list into the catalog.
 */
object EditionsLibrarySetup {

    /**
     * The saved token is read from the default shared preferences under this key, and an empty
     * string is used when none is saved.
     */
    private const val MAGGIO_TOKEN_KEY = "maggio-token"

    internal fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        appdataNetworking: AppdataNetworking,
        issuesEtagStore: IssuesEtagStore,
        storageLocationProvider: () -> StorageOption,
        serviceEndpoint: String,
        serverName: String,
        editionsIssueListUrlProvider: () -> String? = { null },
        contentEndpointTemplate: String = "https://appdata.content.example/dist/%s",
        distBaseUrl: String = DistUrlProvider.baseUrl,
        debugDownloadInfoUrl: URL? = null,
        httpAuthorizationProvider: () -> String = { "" },
        jwtProvider: JwtProvider? = null,
        useEntitlements: Boolean = true,
    ) {
        // One preferences instance backs the publisher data, alert configuration and token lookups
        // below.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Set first, since the services configured below send their requests through this
        // networking.
        AppdataNetworkingHolder.appdataNetworking = appdataNetworking
        DistributionServiceProvider.configure(
            issuesEtagStore = issuesEtagStore,
            authProvider = httpAuthorizationProvider,
            serverNameProvider = { serverName },
            downloadQueue = appdataNetworking,
            serviceEndpoint = serviceEndpoint,
            contentEndpointTemplate = contentEndpointTemplate,
            editionsIssueListUrlProvider = editionsIssueListUrlProvider,
        )
        // Entitlements and download info requests use this server name and base URL.
        DistUrlProvider.configure(serverName, distBaseUrl)
        // Builds the entitlements and download info providers and stores them in their holders,
        // which IssueDownloader.configure reads next.
        DistEntitlementsInitializer.configure(
            publisherDataStore = PublisherDataStore(preferences),
            issuesJsonAlertConfigurationStore = IssuesJsonAlertConfigurationStore(preferences),
            httpAuthorizationProvider = httpAuthorizationProvider,
            maggioTokenProvider = { preferences.getString(MAGGIO_TOKEN_KEY, null) ?: "" },
            requestOperationUnauthorized = null,
            requestOperationError = null,
            issuesNotificationType = null,
            onAuthorizationResponse = null,
            iapTokenProvider = null,
            appdataNetworking = appdataNetworking,
            jwtProvider = jwtProvider,
            sharedPreferences = preferences,
            context = context,
            mainThreadExecutor = UiThreadExecutor,
            backgroundExecutor = ExecutorPool.fsExecutor,
            debugDownloadInfoUrl = debugDownloadInfoUrl,
            useEntitlements = useEntitlements,
        )
        // Must follow the initializer, because it reads the holders that the initializer filled.
        // Without entitlements there is no access provider, so downloads are not checked up front,
        // and NO_ACCESS can only come from the download info answer.
        IssueDownloader.configure(
            context = context,
            issueCatalog = issueCatalog,
            appdataNetworking = appdataNetworking,
            accessProvider = if (useEntitlements) DistEntitlementsProviderHolder.distEntitlementsProvider else null,
            downloadInfoProvider = DistDownloadInfoProviderHolder.downloadInfoProvider,
            storageLocationProvider = storageLocationProvider,
        )
        // Runs last, so the catalog loads with every service already configured.
        issueCatalog.updateIssues()
    }
}
