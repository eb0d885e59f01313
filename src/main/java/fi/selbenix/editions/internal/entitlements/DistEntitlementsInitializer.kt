/*
 * Builds the entitlements and download-info providers and publishes them through their holder
 * objects. When useEntitlements is true, a DistEntitlementsProvider is created with a response
 * processor and a cache file in the app's files directory. It is registered in
 * DistEntitlementsProviderHolder and may be refreshed at once. That provider, or null, becomes the
 * authorizationBlobProvider of a DistDownloadInfoProvider, which is then placed in
 * DistDownloadInfoProviderHolder.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.NotificationType
import fi.selbenix.editions.internal.model.PublisherDataStore
import fi.selbenix.maggio.reader.model.VariantConfigurator

import java.io.File
import java.net.URL
import java.util.concurrent.Executor

import org.json.JSONObject

/**
 * Initialization interface for downloadInfo and entitlements providers
 */
internal object DistEntitlementsInitializer {

    fun configure(
        publisherDataStore: PublisherDataStore?,
        issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
        httpAuthorizationProvider: () -> String,
        maggioTokenProvider: () -> String,
        requestOperationUnauthorized: (() -> Unit)?,
        requestOperationError: ((String) -> Unit)?,
        issuesNotificationType: (() -> NotificationType)?,
        onAuthorizationResponse: ((JSONObject) -> Unit)?,
        iapTokenProvider: (() -> String)?,
        appdataNetworking: AppdataNetworking,
        jwtProvider: JwtProvider?,
        sharedPreferences: SharedPreferences,
        context: Context,
        mainThreadExecutor: Executor,
        backgroundExecutor: Executor,
        debugDownloadInfoUrl: URL?,
        useEntitlements: Boolean
    ) {
        // When null, download info can come only through the free or JWT paths; without a
        // jwtProvider, non-free issues end with NO_ENTITLEMENTS.
        val entitlementsProvider = if (useEntitlements) {
            val uri = DistUrlProvider.authorizationUrl

            // Handles authorization responses using the shared preferences and the optional
            // publisher and alert stores, and passes response JSON to onAuthorizationResponse.
            val authorizationResponseProcessor = DistAuthorizationResponseProcessor(
                sharedPreferences,
                publisherDataStore = publisherDataStore,
                issuesJsonAlertConfigurationStore,
                analyticsAttributesHandler = onAuthorizationResponse
            )

            // requestOperationUnauthorized is wired in as the clear-authorization hook, and no
            // token-authorization callback is set.
            @Suppress("BlockingMethodInNonBlockingContext")
            val distEntitlementsProvider = DistEntitlementsProvider(
                httpAuthorizationProvider = httpAuthorizationProvider,
                maggioTokenProvider = maggioTokenProvider,
                onClearAuthorization = requestOperationUnauthorized,
                onTokenAuthorizationReceived = null,
                issuesAuthorizationUrl = uri,
                jwtProvider = jwtProvider,
                responseProcessor = authorizationResponseProcessor,
                appdataNetworking = appdataNetworking,
                cacheFile = File(context.filesDir, "issues_authorization.json"),
                mainThreadExecutor = mainThreadExecutor,
                backgroundExecutor = backgroundExecutor
            ).also { provider ->
                DistEntitlementsProviderHolder.setDistEntitlementsProvider(provider)

                // The refresh is skipped only for ALERT: if issuesNotificationType is null, the
                // safe call gives null, which is not ALERT, so the refresh still runs.
                if (issuesNotificationType?.invoke() != NotificationType.ALERT) {
                    provider.refreshEntitlements()
                }
            }

            distEntitlementsProvider
        } else {
            // DistEntitlementsProvider not needed since authorization blob is not used
            null
        }

        // A debug URL replaces the default download-info URL when one is given.
        val downloadInfoUrl = debugDownloadInfoUrl ?: DistUrlProvider.downloadInfoUrl
        // The URL type follows the same choice: a debug URL gives EDITIONS and the default URL
        // gives DIST, and the gateway uses this type.
        val urlType = if (debugDownloadInfoUrl != null) EditionsDownloadInfoUrlType.EDITIONS else EditionsDownloadInfoUrlType.DIST

        // The variant list from VariantConfigurator is passed to the gateway for every
        // download-info request.
        val distDownloadInfoProvider = DistDownloadInfoProvider(
            downloadInfoUrl,
            urlType,
            appdataNetworking,
            jwtProvider,
            entitlementsProvider,
            iapTokenProvider,
            VariantConfigurator.buildPrioritizedSupportedVariantsList(context)
        )

        // Published last, after the entitlements provider it may depend on has been built.
        DistDownloadInfoProviderHolder.setDownloadInfoProvider(distDownloadInfoProvider)
    }
}
