/*
 * Holds the settings passed to configure() in one shared object and builds
 * DistributionServiceHelper instances from them. newContentService makes a helper for the server
 * name or issue list URL, with no auth value and the ETag last stored in IssuesEtagStore.
 * newPublicService makes one for the service endpoint, with an optional auth value and an ETag
 * supplied by the caller. configure must run first, because both builders read lateinit fields
 * that throw UninitializedPropertyAccessException until they are set.
 */
package fi.selbenix.editions.internal.provider

import android.text.TextUtils

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore

object DistributionServiceProvider : IDistributionServiceProvider {

    private lateinit var contentEndpointTemplate: String
    private lateinit var versionPrefix: String
    private lateinit var serviceEndpoint: String
    private lateinit var downloadQueue: IUrlDownloadQueue
    private lateinit var authProvider: () -> String?
    private lateinit var serverNameProvider: () -> String?
    private lateinit var issuesEtagStore: IssuesEtagStore
    private lateinit var editionsIssueListUrlProvider: () -> String?

    /**
     * Configure.
     *
     * This must be done before any of the provider functions are used.
     */
    fun configure(
        issuesEtagStore: IssuesEtagStore,
        authProvider: () -> String?,
        serverNameProvider: () -> String?,
        downloadQueue: IUrlDownloadQueue,
        serviceEndpoint: String,
        contentEndpointTemplate: String = "https://appdata.content.example/dist/%s",
        versionPrefix: String = "v4/",
        editionsIssueListUrlProvider: () -> String?
    ) {
        this.issuesEtagStore = issuesEtagStore
        this.authProvider = authProvider
        this.serverNameProvider = serverNameProvider
        this.downloadQueue = downloadQueue
        this.serviceEndpoint = serviceEndpoint
        this.contentEndpointTemplate = contentEndpointTemplate
        this.versionPrefix = versionPrefix
        this.editionsIssueListUrlProvider = editionsIssueListUrlProvider
    }

    override fun newContentService(): DistributionServiceHelper {
        // The providers are called on every request, so each new helper picks up the current etag,
        // server name and list URL.
        val etag = this.issuesEtagStore.etag
        val serverName = this.serverNameProvider()

        val editionsIssueListUrl = this.editionsIssueListUrlProvider()

        // Either source is enough: a null server name with a list URL set passes this check, and
        // only when both are null does it throw.
        if (serverName == null && editionsIssueListUrl == null) {
            throw IllegalStateException("appconfig must contain a server name or a editions issue list url")
        }

        return DistributionServiceHelper(
            serverName,
            this.downloadQueue,
            this.contentEndpointTemplate,
            this.versionPrefix,
            null,
            etag,
            editionsIssueListUrlProvider()
        )
    }

    override fun newPublicService(etag: String?): DistributionServiceHelper {
        val authValue = authProvider()
        // TextUtils.isEmpty is true for both null and "", so an empty auth value is passed on as
        // null rather than as an empty string.
        val auth = if (TextUtils.isEmpty(authValue)) {
            null
        } else {
            authValue
        }

        return DistributionServiceHelper(
            this.serviceEndpoint,
            this.downloadQueue,
            this.contentEndpointTemplate,
            this.versionPrefix,
            auth,
            etag
        )
    }
}
