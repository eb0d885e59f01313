package fi.selbenix.maggio.library.editions

import android.app.Application
import android.widget.Toast
import com.timesunion.newsapp.R
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsAction
import fi.selbenix.editions.EditionsError
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.prepareEditions
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.reader.Maggio
import java.net.URL
import java.util.UUID

/**
 * The e-paper editions of the app when its config enables them (enable_editions_sdk): builds
 * [editions] from the app config's issues list template, organisation and issue metadata (download
 * info) URL, with the user's token; the issue tabs, the issue downloads and the reader use them.
 * An edition the user may not download brings up the paywall about it ([presenter]) and goes on
 * downloading once the user has signed in or bought access; other failures are told in a toast.
 */
class EditionsStandalone(
    private val packageName: String,
    private val tokenProvider: TokenProvider,
    private val application: Application,
    private val adManager: AdManager,
    private val appdataNetworking: AppdataNetworking,
    private val userProfile: UserProfile,
    private val presenter: EditionsDownloadFailurePaywallPresenter,
    private val toastPoster: ForegroundToastPoster,
    private val localeContext: LocaleContext,
) {
    /** The editions, once [initialize] has built them. */
    var editions: Editions? = null
        private set

    /**
     * Initializes the editions and makes them the app's ([fi.selbenix.maggio.library.Provider]);
     * throws when they can't be set up.
     */
    suspend fun prepare() = prepareEditions(this)

    /**
     * Builds the editions from the app config. False when the config lacks what they need: the
     * issues list URL template, an organisation or the issue metadata URL.
     */
    suspend fun initialize(): Boolean {
        if (editions != null) return true
        val appConfig = userProfile.appConfig ?: return false
        val issueListUrlTemplate = appConfig.editionsIssueListUrlTemplate ?: return false
        val organization = appConfig.editionsOrgs?.firstOrNull() ?: return false
        val downloadInfoUrl: URL = appConfig.getEditionsIssueMetadataUrl() ?: return false
        Log.debug { "Editions of $packageName: $organization" }
        val editions = Editions.create(
            context = application,
            appdataNetworking = appdataNetworking,
            tokenProvider = tokenProvider,
            issueListUrlTemplate = issueListUrlTemplate,
            organization = organization,
            downloadInfoUrl = downloadInfoUrl,
            serviceEndpoint = application.getString(R.string.m_distribution_service_endpoint),
            issuesEtagStore = userProfile.issuesEtagStore,
            storageLocationProvider = { userProfile.storageLocation },
        )
        // The issue tabs, their loaders and pull to refresh read the catalog and sync of these
        // editions.
        IssueCatalogHolder.hold(editions.issueCatalog)
        LibrarySyncHolder.librarySync = editions.librarySync
        Maggio.configure(adManager) { Provider.async?.bookmarksProvider }
        this.editions = editions
        return true
    }

    /** Fetches the editions feed (the issues list). */
    fun updateFeed() {
        editions?.updateFeed { upToDate ->
            if (!upToDate) Log.warn("Editions feed update failed")
        }
    }

    /**
     * Downloads the edition [uuid]. When the user may not download it, the paywall about it is
     * shown and the download is tried again once the user has signed in or bought access there;
     * when no paywall can be shown, the app's no-access message is. [completion] gets the
     * outcome of the last try (null: downloaded). Null when there is nothing to download (no such
     * edition, or it is downloaded already).
     */
    fun downloadEdition(uuid: UUID, completion: (EditionsError?) -> Unit = {}): Cancelable? {
        val editions = editions ?: return null
        val edition = editions.catalogEdition(uuid) ?: return null
        return editions.editionPresenter.downloadEdition(edition, object : EditionsAction {
            override fun completed(error: EditionsError?, uuid: UUID) {
                when (error) {
                    null, EditionsError.CANCELLED -> completion(error)
                    EditionsError.NO_ACCESS -> {
                        val shown = presenter.presentPaywall(edition) {
                            if (downloadEdition(uuid, completion) == null) completion(null)
                        }
                        if (!shown) {
                            toastPoster.post(noAccessMessage(edition), Toast.LENGTH_LONG)
                            completion(error)
                        }
                    }
                    EditionsError.DOWNLOAD_FAILED -> {
                        toastPoster.post(localeContext.getString(R.string.ui_error_downloading_issue), Toast.LENGTH_LONG)
                        completion(error)
                    }
                }
            }
        })
    }

    /**
     * Opens the edition [uuid] in the reader at the page of [pageIndex] (0: the cover),
     * downloading it first when it isn't downloaded yet (see [downloadEdition]); one the catalog
     * lacks is looked for again after the feed's update.
     */
    fun openEdition(uuid: UUID, pageIndex: Int = 0) {
        val editions = editions ?: return
        val edition = editions.catalogEdition(uuid) ?: run {
            // Not in the catalog yet (e.g. a new issue a notification names, or a start before the feed has loaded).
            editions.updateFeed { if (editions.catalogEdition(uuid) != null) openEdition(uuid, pageIndex) else Log.warn("No edition $uuid to open") }
            return
        }
        if (edition.isDownloaded) {
            editions.editionPresenter.openEdition(uuid, pageIndex) { _, error ->
                if (error != null) Log.warn("Could not open edition $uuid: $error")
            }
            return
        }
        downloadEdition(uuid) { error ->
            if (error == null) openEdition(uuid, pageIndex)
        }
    }

    /** Stops the running downloads (they carry the user's token) and forgets the user's access. */
    fun cleanupOnLogout() {
        IssueDownloader.cancelAllDownloads()
        DistEntitlementsProviderHolder.distEntitlementsProvider?.onSignOut()
    }

    private fun noAccessMessage(edition: Edition): String =
        localeContext.getString(R.string.ui_no_access_to_issue)
            .replace("{{account}}", "", true)
            .replace("{{productname}}", edition.productName, true)

    private fun Editions.catalogEdition(uuid: UUID): Edition? {
        var found: Edition? = null
        editionProvider.edition(uuid) { found = it }
        return found
    }
}
