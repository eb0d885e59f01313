/*
 * Gives the app its e-paper editions on top of one issue catalog, a LibrarySync and the
 * IssueDownloader singleton. create configures the shared editions setup (networking, distribution
 * service, entitlements, downloader), loads the saved issues into a new catalog and builds the
 * sync, so it must run before any other member is used. Lookups and the downloaded list read the
 * catalog synchronously and map each issue to an Edition. Downloads, cancels and deletes go to
 * IssueDownloader, which updates that same catalog. Opening reads the issue folder on the file
 * executor and reports back on the UI thread, and the token provider can be swapped at any time
 * through a holder.
 */
package fi.selbenix.editions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.EditionCoverUrlProviderImpl
import fi.selbenix.editions.internal.EditionDisplayInfoProviderImpl
import fi.selbenix.editions.internal.EditionsLibrarySetup
import fi.selbenix.editions.internal.JwtTokenProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.EditionsReaderActivity
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import java.io.File
import java.net.URL
import java.util.UUID

/**
 * The e-paper editions of the app: the feed of editions (the issues list of the configured
 * organisation), their downloads with the user's token, and the downloaded ones.
 */
class Editions internal constructor(
    private val context: Context,
    internal val issueCatalog: IssueCatalog,
    internal val librarySync: LibrarySync,
    private val storageLocationProvider: () -> StorageOption,
    private val tokenProviderHolder: TokenProviderHolder,
) {

    /** Finds an edition of the feed. */
    interface EditionProvider {
        fun edition(uuid: UUID, completion: (Edition?) -> Unit)
    }

    /** Downloads and opens editions. */
    interface EditionPresenter {
        fun downloadEdition(edition: Edition, action: EditionsAction): Cancelable?

        /**
         * Opens a downloaded edition in the reader, at the page of [pageIndex] (0: the cover);
         * [completion] gets the edition as the reader shows it, or why it can't be opened.
         */
        fun openEdition(uuid: UUID, pageIndex: Int = 0, completion: (EditionsReaderModel?, OpenError?) -> Unit)
    }

    /**
     * Lists the editions that are on disk and ready to read, as the catalog holds them at the time
     * of the call.
     */
    interface DownloadedEditionsProvider {
        fun downloadedEditions(): List<Edition>
    }

    interface DownloadedEditionsManager {
        fun deleteEdition(uuid: UUID, completion: () -> Unit)
    }

    /**
     * Gets EVENT_DID_OPEN_EDITION, with the issue UUID under "IssueGuid", each time openEdition
     * loads an edition; while null, nothing is sent.
     */
    var analyticsListener: AnalyticsListener? = null

    /**
     * Both providers read the same catalog as the editions below, so an id from editionProvider or
     * downloadedEditions resolves in them too.
     */
    val editionCoverUrlProvider: EditionCoverUrlProvider = EditionCoverUrlProviderImpl(issueCatalog)
    val editionDisplayInfoProvider: EditionDisplayInfoProvider = EditionDisplayInfoProviderImpl(issueCatalog)

    val editionProvider: EditionProvider = object : EditionProvider {
        override fun edition(uuid: UUID, completion: (Edition?) -> Unit) {
            // Completion runs at once on the calling thread, with null when the UUID is not in the
            // catalog.
            completion(issueCatalog.issue(uuid)?.toEdition())
        }
    }

    val editionPresenter: EditionPresenter = object : EditionPresenter {
        override fun downloadEdition(edition: Edition, action: EditionsAction): Cancelable? {
            // Not in the catalog: returns null and action is never called.
            val issue = issueCatalog.issue(edition.id) ?: return null
            // Same test as Edition.isDownloaded: on disk and ready, so there is nothing to
            // download and action is not called.
            if (issue.isOnDisk && issue.isReadyToBePreparedForPresentation) {
                return null
            }
            // IssueDownloader ignores a request for an issue it is already downloading and never
            // calls this block for it; the Cancelable returned below still reaches the running
            // download.
            IssueDownloader.downloadIssue(issue) { result ->
                val error = when (result) {
                    IssueDownloader.Result.DOWNLOADED -> null
                    IssueDownloader.Result.NO_ACCESS -> EditionsError.NO_ACCESS
                    IssueDownloader.Result.CANCELLED -> EditionsError.CANCELLED
                    IssueDownloader.Result.FAILED -> EditionsError.DOWNLOAD_FAILED
                }
                action.completed(error, edition.id)
            }
            return object : Cancelable {
                /**
                 * Cancels by id, so a running download ends as CANCELLED and action gets
                 * EditionsError.CANCELLED.
                 */
                override fun cancel() = IssueDownloader.cancelDownload(edition.id)
            }
        }

        override fun openEdition(uuid: UUID, pageIndex: Int, completion: (EditionsReaderModel?, OpenError?) -> Unit) {
            val issue = issueCatalog.issue(uuid)
            // The issues cache dir plus the issue's GUID, the same path IssueDownloader unpacks
            // into; null when the storage option gives no cache dir.
            val issueDir = DataStorage.issuesCacheDir(context, storageLocationProvider())?.let { File(it, issue?.guid ?: uuid.toString()) }
            when {
                issue == null -> completion(null, OpenError.NOT_FOUND)
                // Readiness comes from the catalog, and the folder must also exist as a directory;
                // a missing cache dir counts as not downloaded as well.
                !issue.isReadyToBePreparedForPresentation || issueDir == null || !issueDir.isDirectory ->
                    completion(null, OpenError.NOT_DOWNLOADED)
                else -> ExecutorPool.fsExecutor.execute {
                    // Loading reads files, so it runs on the file executor; any exception becomes
                    // a null model, reported as INVALID_CONTENT.
                    val model = try {
                        EditionsReaderModel.load(issueDir)
                    } catch (e: Exception) {
                        null
                    }
                    // The analytics event, the reader start and completion all run on the UI
                    // thread.
                    UiThreadExecutor.execute {
                        if (model == null) {
                            completion(null, OpenError.INVALID_CONTENT)
                        } else {
                            analyticsListener?.onAnalyticsEvent(
                                AnalyticsEvent(AnalyticsEventId.EVENT_DID_OPEN_EDITION, mapOf("IssueGuid" to uuid.toString()))
                            )
                            // The reader is started at pageIndex before completion gets the model.
                            presentReader(issueDir, pageIndex)
                            completion(model, null)
                        }
                    }
                }
            }
        }
    }

    private fun presentReader(issueDir: File, pageIndex: Int) {
        // context may be the application context, and starting an activity from outside an
        // activity needs FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(
            EditionsReaderActivity.intent(context, issueDir, pageIndex).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    val downloadedEditionsProvider: DownloadedEditionsProvider = object : DownloadedEditionsProvider {
        // Filters with the same on-disk-and-ready test as Edition.isDownloaded, so every listed
        // edition has isDownloaded true.
        override fun downloadedEditions(): List<Edition> =
            issueCatalog.filteredIssues { it.isOnDisk && it.isReadyToBePreparedForPresentation }.map { it.toEdition() }
    }

    val downloadedEditionsManager: DownloadedEditionsManager = object : DownloadedEditionsManager {
        override fun deleteEdition(uuid: UUID, completion: () -> Unit) {
            // Cancels any running download of the issue, deletes its folder and marks it not on
            // disk, all before completion runs on the calling thread.
            IssueDownloader.deleteIssue(uuid)
            completion()
        }
    }

    /** Fetches the editions feed; [completion] gets whether the feed is up to date. */
    fun updateFeed(completion: (Boolean) -> Unit = {}) {
        // Each call registers its own receiver before starting the sync, so the end broadcast
        // cannot be missed. The receiver ignores other sync types and unregisters on the first
        // issues-sync end it sees.
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        broadcastManager.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra(SyncBroadcaster.EXTRA_SYNC_TYPE, 0) != SyncBroadcaster.SYNC_TYPE_ISSUES) return
                broadcastManager.unregisterReceiver(this)
                // A missing success extra reads as false, so completion gets true only when the
                // sync reported success.
                completion(intent.getBooleanExtra(SyncBroadcaster.EXTRA_SYNC_SUCCESS, false))
            }
        }, IntentFilter(SyncBroadcaster.ACTION_SYNC_END))
        librarySync.syncIssues()
    }

    fun updateTokenProvider(tokenProvider: TokenProvider) {
        // Later token requests go through the holder, so downloads use the new provider without
        // rebuilding Editions.
        tokenProviderHolder.tokenProvider = tokenProvider
    }

    /**
     * isDownloaded needs both flags, so an issue on disk that is not ready reads as not
     * downloaded.
     */
    private fun MaggioIssue.toEdition() = Edition(
        id = uuid,
        title = name,
        productTag = productTag,
        productName = productName,
        publishDate = publishDate,
        coverImageUrl = coverImageUrl,
        isFree = isAvailableFree,
        isDownloaded = isOnDisk && isReadyToBePreparedForPresentation,
    )

    /** The token provider downloads ask, replaceable while the app runs. */
    internal class TokenProviderHolder(@Volatile var tokenProvider: TokenProvider) : TokenProvider {
        // Reads the volatile field on every request, so a provider swapped on another thread is
        // used from the next request on.
        override fun token(
            requestReason: TokenProvider.RequestReason,
            tokenRequestTrigger: TokenProvider.TokenRequestTrigger,
            completion: (String?) -> Unit,
        ) = tokenProvider.token(requestReason, tokenRequestTrigger, completion)
    }

    companion object {
        /**
         * Sets up the editions of [organization]: its issues list at [issueListUrlTemplate] (with the
         * organisation in place of %s), download info at [downloadInfoUrl] with the user's token.
         */
        fun create(
            context: Context,
            appdataNetworking: AppdataNetworking,
            tokenProvider: TokenProvider,
            issueListUrlTemplate: String,
            organization: String,
            downloadInfoUrl: URL,
            serviceEndpoint: String,
            issuesEtagStore: IssuesEtagStore,
            storageLocationProvider: () -> StorageOption = { StorageOption.INTERNAL },
        ): Editions {
            // The holder, not tokenProvider itself, goes to JwtTokenProvider, so
            // updateTokenProvider can replace the provider later.
            val tokenProviderHolder = TokenProviderHolder(tokenProvider)
            // The loader's callback clears the stored issues ETag, the same store that the
            // distribution service and LibrarySync get.
            val issueCatalog = IssueCatalog(
                AllIssuesLoader(context, UiThreadExecutor, ExecutorPool.fsExecutor, storageLocationProvider) {
                    issuesEtagStore.setEtag(null)
                }
            )
            // configure sets up the distribution service LibrarySync uses and loads the saved
            // issues into this catalog, so it runs before LibrarySync is built. The list URL is
            // formatted on each request: template "issues/%s.json" with organization "demo" gives
            // "issues/demo.json". Resolving "/dist/" against the endpoint keeps its scheme and
            // host and replaces the whole path, so an endpoint path of /api/v2 becomes /dist/.
            EditionsLibrarySetup.configure(
                context = context,
                issueCatalog = issueCatalog,
                appdataNetworking = appdataNetworking,
                issuesEtagStore = issuesEtagStore,
                storageLocationProvider = storageLocationProvider,
                serviceEndpoint = serviceEndpoint,
                serverName = organization,
                editionsIssueListUrlProvider = { String.format(issueListUrlTemplate, organization) },
                // The dist service (the issues authorization) is on the distribution service's host.
                distBaseUrl = URL(URL(serviceEndpoint), "/dist/").toString(),
                debugDownloadInfoUrl = downloadInfoUrl,
                jwtProvider = JwtTokenProvider(tokenProviderHolder),
                useEntitlements = false,
            )
            // Shares the catalog, the ETag store and the storage option with the setup above; its
            // sync-end broadcasts go through the local broadcast manager that updateFeed listens
            // on.
            val librarySync = LibrarySync(
                context, DistributionServiceProvider, ExecutorPool.fsExecutor, issueCatalog,
                SyncBroadcaster(LocalBroadcastManager.getInstance(context)), { true }, { true },
                issuesEtagStore, storageLocationProvider, null,
            )
            return Editions(context, issueCatalog, librarySync, storageLocationProvider, tokenProviderHolder)
        }
    }
}
