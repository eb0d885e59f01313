/*
 * Answers issue, product and everything-access queries from a DistAuthorization that it fetches
 * through DistNetworkGateway, caches to a file and reloads at construction. Each network update
 * bumps promiseCounter, and the success and failure handlers act only when their captured value
 * still matches, so only the newest update changes state. Results go through handleResponse or the
 * error branches, then to registered listeners and to the callbacks queued by authorizationBlob,
 * which are flushed once per finished update. Sign-out clears the authorization, the cached file
 * contents and the shared product access information, and calls onClearAuthorization.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Log.LogMessage
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class DistEntitlementsProvider(
    private val httpAuthorizationProvider: () -> String,
    private val maggioTokenProvider: () -> String?,
    private val onClearAuthorization: (() -> Unit)?,
    private val onTokenAuthorizationReceived: ((String) -> Unit)?,
    issuesAuthorizationUrl: URL,
    appdataNetworking: AppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val responseProcessor: DistAuthorizationResponseProcessor,
    private val cacheFile: File,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) : IssueAccessInformationProvider, AuthorizationBlobProvider {

    private val entitlementsGateway = DistNetworkGateway(
        httpAuthorizationProvider,
        maggioTokenProvider,
        issuesAuthorizationUrl,
        appdataNetworking,
        jwtProvider,
        mainThreadExecutor,
        backgroundExecutor
    )

    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()
    private val productAccessInformationProvider = ProductAccessInformationProvider
    /**
     * Null means nothing is known yet, and the access queries then answer UNKNOWN; it is set by
     * the cache loader and by handleResponse, and cleared by sign-out.
     */
    private var authorization: DistAuthorization? = null
    /**
     * Completions waiting for a fresh blob; all of them are called and cleared by the next update
     * that is not superseded, whether it succeeds or fails.
     */
    private val waitingAuthorizationBlobCallbacks = mutableListOf<(String?, Exception?) -> Unit>()

    /**
     * The cache is read on the background executor, so access queries may still return UNKNOWN
     * right after construction.
     */
    init {
        loadCachedAuthorization()
    }

    override val identifier: EntitlementsSource
        get() {
            return EntitlementsSource.LOGIN
        }

    /**
     * The null check comes first, so even a free entry reports UNKNOWN until an authorization
     * exists; after that come free entries, then full access, then the per-entry entitlements.
     */
    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        return if (authorization == null) {
            IssueAccess.UNKNOWN
        } else if (catalogEntry.isAvailableFree) {
            IssueAccess.HAS_ACCESS
        } else if (authorization!!.entitlements.accessToEverything) {
            IssueAccess.HAS_ACCESS
        } else if (authorization!!.entitlements.hasAccessToCatalogEntry(catalogEntry)) {
            IssueAccess.HAS_ACCESS
        } else {
            IssueAccess.NO_ACCESS
        }
    }

    override fun accessToEverything(): IssueAccess {
        return if (authorization == null) {
            IssueAccess.UNKNOWN
        } else if (authorization!!.entitlements.accessToEverything) {
            IssueAccess.HAS_ACCESS
        } else {
            IssueAccess.NO_ACCESS
        }
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        return if (authorization == null) {
            IssueAccess.UNKNOWN
        } else {
            // Delegates entirely to hasAccessToAllOfProduct; there is no partial-access answer
            // here.
            if (authorization!!.entitlements.hasAccessToAllOfProduct(productTag)) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS
        }
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Duplicate registrations are ignored, so each listener is notified once per update.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    override fun authorizationBlob(completion: (String?, Exception?) -> Unit) {
        // A missing or expired authorization queues the completion and starts an update; each such
        // call starts a new update that supersedes any update in flight, and the newest result
        // answers all queued completions together.
        if (authorization == null || authorization?.hasExpired == true) {
            waitingAuthorizationBlobCallbacks.add(completion)

            startNetworkUpdate()
        } else {
            completion(authorization?.blob, null)
        }
    }

    private fun handleResponse(
        response: DistAuthorizationResponse,
        previouslyExpiredOrInvalidJwt: Boolean?
    ) {
        // The authorization is stored before the processor gives its result, so it is replaced
        // even on BAD_CREDENTIALS, where signOut then sets it back to null.
        authorization = response.authorization

        val result = responseProcessor.processResponse(response, previouslyExpiredOrInvalidJwt)
        when (result) {
            DistAuthorizationResponseProcessor.Result.OK -> {
                val bearerToken = response.maggioBearerToken
                // A missing or blank bearer token is not forwarded.
                if (bearerToken != null && bearerToken.isNotBlank()) {
                    onTokenAuthorizationReceived?.invoke(bearerToken)
                }
            }
            DistAuthorizationResponseProcessor.Result.BAD_CREDENTIALS -> {
                signOut()
            }

            else -> {
                Log.warn(object : LogMessage {
                    override fun message(): String {
                        return "Could not handle result: " + result
                    }
                })
            }
        }
    }

    private fun loadCachedAuthorization() {
        backgroundExecutor.execute(CachedAuthorizationLoader())
    }

    /**
     * The write runs on the background executor; the empty string written by
     * deleteCachedEntitlements counts as no cache, because CachedAuthorizationLoader skips blank
     * contents.
     */
    private fun cacheEntitlementsData(entitlementsData: String) {
        backgroundExecutor.execute(object : Runnable {
            override fun run() {
                Helpers.saveStringToDisk(cacheFile, entitlementsData)
            }
        })
    }

    private fun deleteCachedEntitlements() {
        authorization = null
        cacheEntitlementsData("")
    }

    private fun startNetworkUpdate(purchaseDetails: String? = null) {
        // Incrementing before the request gives each later call a higher identifier; for example,
        // if updates 1 and 2 start, update 1 finishes while the counter is 2, and its result is
        // dropped.
        this.promiseCounter++

        val promise = entitlementsGateway.entitlements(purchaseDetails)

        val updateIdentifier = this.promiseCounter

        // Results of superseded updates are ignored
        promise successUi { result ->
            if (updateIdentifier == this@DistEntitlementsProvider.promiseCounter) {
                handleResponse(
                    result.response,
                    result.didTryAuthentication
                )

                // The raw response string is cached rather than the parsed object, so the loader
                // parses it again with DistAuthorizationResponseParser at the next construction.
                cacheEntitlementsData(result.responseString)

                notifyListenersOfSuccess()
            }
        }

        promise failUi { result ->
            if (updateIdentifier == this@DistEntitlementsProvider.promiseCounter) {
                // With authentication tried, errors are reported to the JWT provider and only
                // UNKNOWN signs out; EXPIRED keeps the authorization but clears the product access
                // information.
                if (result.didTryAuthentication) {
                    when (result.error) {
                        DistNetworkGateway.Error.ENTITLEMENTS_INVALID -> {
                            jwtProvider?.jwtDoesNotProvideEntitlements(null)
                        }
                        DistNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                            jwtProvider?.jwtHasExpiredOrIsInvalid()
                            resetProductAccessInformation()
                        }
                        DistNetworkGateway.Error.UNKNOWN -> {
                            jwtProvider?.jwtHasExpiredOrIsInvalid()
                            signOut()
                        }
                        else -> {
                            Log.warn(UnhandledAuthenticationErrorMessage(result))
                        }
                    }
                } else {
                    // Without authentication, only ENTITLEMENTS_INVALID signs out.
                    if (result.error == DistNetworkGateway.Error.ENTITLEMENTS_INVALID) {
                        signOut()
                    } else {
                        Log.warn(UnhandledErrorMessage(result))
                    }
                }

                // Listeners and queued blob callbacks receive the error's exception in every
                // branch, including after a sign-out.
                notifyListenersOfError(result.error.exception)
            }
        }
    }

    private var promiseCounter: Int = 0

    /**
     * Calls onClearAuthorization, then clears the shared product access information, the
     * authorization and the cache file contents; it does not notify listeners itself.
     */
    private fun signOut() {
        onClearAuthorization?.invoke()

        resetProductAccessInformation()
        deleteCachedEntitlements()
    }

    private fun resetProductAccessInformation() {
        productAccessInformationProvider.setProductAccessInformation(null)
    }

    private fun notifyListenersOfSuccess() {
        // Iterates over a copy so listeners can add or remove themselves while being notified.
        for (listener in listeners.toList()) {
            listener.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }

        // After a BAD_CREDENTIALS sign-out the authorization is null here, so queued callbacks get
        // a null blob and no exception.
        notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
    }

    private fun notifyListenersOfError(exception: Exception) {
        for (listener in listeners.toList()) {
            listener.issueAccessInformationUpdateDidFailWithError(this, exception)
        }

        notifyWaitingAuthorizationBlobCallbacks(null, exception)
    }

    private fun notifyWaitingAuthorizationBlobCallbacks(
        authorizationBlob: String?,
        exception: Exception?
    ) {
        for (callback in waitingAuthorizationBlobCallbacks.toList()) {
            callback(authorizationBlob, exception)
        }

        waitingAuthorizationBlobCallbacks.clear()
    }

    /**
     * Local state is cleared before the new fetch, so access queries return UNKNOWN until that
     * update succeeds.
     */
    fun onSignOut() {
        signOut()

        startNetworkUpdate()
    }

    fun refreshEntitlements() {
        // Skips the request while an unexpired authorization exists; the other refresh methods
        // always fetch.
        if (authorization == null || authorization?.hasExpired == true) {
            startNetworkUpdate()
        }
    }

    fun refreshEntitlements(purchaseDetails: String) {
        startNetworkUpdate(purchaseDetails)
    }

    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    /** Reads the authorization cached by the last successful update, unless a newer one came meanwhile. */
    private inner class CachedAuthorizationLoader : Runnable {
        /**
         * The file is read off the main thread, while the assignment runs on mainThreadExecutor
         * and only if authorization is still null, so an authorization already set by a network
         * update is not replaced with cached data.
         */
        override fun run() {
            val cached = if (cacheFile.exists()) Helpers.loadStringFromDisk(cacheFile) else null
            val response = cached?.takeIf { it.isNotBlank() }?.let { DistAuthorizationResponseParser.parseResponse(it) }
            mainThreadExecutor.execute {
                if (authorization == null && response != null) {
                    authorization = response.authorization
                }
            }
        }
    }
}
