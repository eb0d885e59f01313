package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import java.io.File
import java.net.URL
import java.util.UUID
import kotlin.properties.Delegates
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class EntitlementsWorkerEntitlementsProvider(
    entitlementsWorkerUrl: URL,
    appdataNetworking: AppdataNetworking,
    private val bearerTokenGateway: TokenGateway,
    private val basicAuthGateway: BasicAuthGateway,
    private val cacheFile: File
) : IssueAccessInformationProvider, JwtProvider {

    interface EntitlementsAnalyticsDataListener {
        fun analyticsDataUpdated(analyticsEntitlements: AnalyticsEntitlements?)
    }

    private val entitlementsGateway = EntitlementsWorkerNetworkGateway(
        entitlementsWorkerUrl,
        appdataNetworking
    )

    private val listeners: MutableList<IssueAccessInformationProvider.Listener> = mutableListOf()

    private val analyticsListeners: MutableList<EntitlementsAnalyticsDataListener> = mutableListOf()

    override fun getIdentifier(): EntitlementsSource = EntitlementsSource.LOGIN

    private var promiseCounter = 0

    /**
     * Every assignment notifies analytics listeners, including the null from
     * deleteCachedEntitlements. The load in init happens before any listener can be added.
     */
    private var entitlements: ExpiringEntitlements? by Delegates.observable(null) { _, _, newValue ->
        analyticsListeners.forEach { it.analyticsDataUpdated(newValue?.analytics) }
    }

    val legacyAnalyticsData: AnalyticsEntitlements?
        get() = entitlements?.analytics

    @Suppress("UNCHECKED_CAST")
    val analyticsData: Map<String, Any>?
        get() = entitlements?.analyticsData as Map<String, Any>?

    override val jwt: String?
        get() = entitlements?.jwt

    // Set once a fetch has completed, so an invalid JWT report does not start another update.
    private var refreshedJwt = false

    init {
        loadCachedEntitlements()
    }

    private fun loadCachedEntitlements() {
        val storedData = Helpers.loadStringFromDisk(cacheFile) ?: return
        val response = EntitlementsWorkerResponse.response(storedData) ?: return
        entitlements = ExpiringEntitlements.fromResponse(response)
    }

    private fun cacheEntitlementsData(entitlementsData: String) {
        Helpers.saveStringToDisk(cacheFile, entitlementsData)
    }

    private fun deleteCachedEntitlements() {
        entitlements = null
        // Overwrites the cache file rather than deleting it.
        cacheEntitlementsData("")
    }

    private fun startNetworkUpdate(): Boolean {
        val bearerToken = bearerTokenGateway.token
        val basicAuthJwt = basicAuthGateway.getBasicAuth()

        // Either credential is enough to fetch. With neither, stored entitlements are dropped and
        // the method reports that no update started.
        return if (bearerToken != null || basicAuthJwt != null) {
            fetchEntitlements(bearerToken, basicAuthJwt)
            true
        }
        else {
            forgetOldEntitlements()
            false
        }
    }

    private fun fetchEntitlements(accessToken: String?, basicAuthJwt: String?) {
        // Each fetch takes a new number, and its result is applied only if no later fetch has
        // started. For example, if fetches 1 and 2 overlap, the counter is 2, so fetch 1's success
        // or failure is dropped even when it arrives last.
        val ourPromiseCounter = ++promiseCounter
        // Cleared at the start so that an invalid-JWT report arriving before this fetch completes
        // can still start another update.
        refreshedJwt = false

        // Sends the JWT currently held, which may be expired or null, together with the
        // credentials.
        val promise = entitlementsGateway.entitlements(accessToken, jwt, basicAuthJwt)

        promise
            .successUi { (response, entitlementsDataString) ->
                if (ourPromiseCounter != promiseCounter) return@successUi // obsolete
                refreshedJwt = true

                entitlements = ExpiringEntitlements.fromResponse(response)

                cacheEntitlementsData(entitlementsDataString)

                response.refreshedToken?.let { bearerTokenGateway.token = it }

                notifyListenersOfSuccess()
            }
            .failUi { exception ->
                if (ourPromiseCounter != promiseCounter) return@failUi // obsolete
                notifyListenersOfError(exception)
            }
    }

    fun refreshEntitlements(callback: ((successful: Boolean) -> Unit)? = null) {
        refreshEntitlementsIfExpired(
            refreshIfMissing = true,
            forceRefresh = false,
            callback
        )
    }

    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    fun forceRefreshOfEntitlements(callback: ((successful: Boolean) -> Unit)? = null) {
        refreshEntitlementsIfExpired(
            refreshIfMissing = true,
            forceRefresh = true,
            callback
        )
    }

    private fun refreshEntitlementsIfExpired(
        refreshIfMissing: Boolean = false,
        forceRefresh: Boolean = false,
        callback: ((successful: Boolean) -> Unit)? = null
    ) {
        // Refreshes when expired, when missing and refreshIfMissing is set, or when forced.
        val needsRefresh = when {
            (entitlements?.hasExpired == true) ||
                (entitlements == null && refreshIfMissing) ||
                (forceRefresh) -> true
            else -> false
        }

        if (needsRefresh) {
            // The callback gets whether an update started, not whether it succeeded; the result
            // arrives later through the listeners.
            callback?.invoke(startNetworkUpdate())
        }
        else {
            callback?.invoke(false)
        }
    }

    override fun accessToEverything(): IssueAccess {
        // Refreshes only on expiry, not when missing, and answers from the current state without
        // waiting for the fetch.
        refreshEntitlementsIfExpired()

        return if (entitlements?.entitlements?.accessToEverything == true) {
            IssueAccess.HAS_ACCESS
        }
        else {
            IssueAccess.NO_ACCESS
        }
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        // Every catalog entry gets the same answer.
        return accessToEverything()
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        refreshEntitlementsIfExpired()

        return when {
            // A matching product tag grants access. Otherwise the general check decides.
            entitlements?.entitlements?.accessToProducts?.contains(productTag) == true ->
                IssueAccess.HAS_ACCESS
            else ->
                accessToEverything()
        }
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    fun addAnalyticsDataListener(listener: EntitlementsAnalyticsDataListener) {
        if (!analyticsListeners.contains(listener)) {
            analyticsListeners.add(listener)
        }
    }

    fun removeAnalyticsDataListener(listener: EntitlementsAnalyticsDataListener) {
        analyticsListeners.remove(listener)
    }

    private fun notifyListenersOfSuccess() {
        // Iterates a copy so a listener can unregister itself during the callback.
        listeners.toList().forEach { it.issueAccessInformationProviderDidUpdateAccessInformation(this) }

        // A success also answers pending JWT requests. The JWT is null when it comes from
        // forgetOldEntitlements.
        notifyWaitingJwtRequestingCallbacks(entitlements?.jwt, null)
    }

    private fun notifyListenersOfError(exception: Exception) {
        listeners.toList().forEach { it.issueAccessInformationUpdateDidFailWithError(this, exception) }

        notifyWaitingJwtRequestingCallbacks(null, JwtProvider.Exception("could not get token"))
    }

    // jwt provider

    override fun jwtDoesNotProvideEntitlements(identifier: UUID?) {}

    override fun jwtHasExpiredOrIsInvalid() {
        // Only starts an update if no fetch has succeeded since the last one began.
        if (!refreshedJwt) {
            startNetworkUpdate()
        }
    }

    private val waitingJwtRequestCallbacks: MutableList<(jwt: String?, exception: JwtProvider.Exception?) -> Unit> = mutableListOf()

    override fun provideValidJwt(completion: (String?, JwtProvider.Exception?) -> Unit) {
        // Added before the check so the immediate answer below includes this callback. Any
        // callbacks already waiting are answered too.
        waitingJwtRequestCallbacks.add(completion)

        val unexpiredJwt = unexpiredJwt
        if (unexpiredJwt != null) {
            notifyWaitingJwtRequestingCallbacks(unexpiredJwt, null)
        }
        else if (!startNetworkUpdate()) {
            // If entitlements existed, forgetOldEntitlements has already answered waiting
            // callbacks with a null JWT and no exception.
            notifyWaitingJwtRequestingCallbacks(null, JwtProvider.Exception("could not start update"))
        }
    }

    private fun notifyWaitingJwtRequestingCallbacks(jwt: String?, exception: JwtProvider.Exception?) {
        waitingJwtRequestCallbacks.toList().forEach { it(jwt, exception) }
        waitingJwtRequestCallbacks.clear()
    }

    private val unexpiredJwt: String?
        get() = if (entitlements?.hasExpired == false) entitlements?.jwt else null

    // user actions

    fun forgetOldEntitlements() {
        if (entitlements != null) {
            deleteCachedEntitlements()
            // Tells listeners to re-read access, which now reports NO_ACCESS.
            notifyListenersOfSuccess()
        }
    }

    fun userSignOut() {
        // Clears first, then fetches with whatever credentials remain.
        forgetOldEntitlements()
        refreshEntitlementsIgnoringExpiry()
    }

    fun userSignIn() {
        refreshEntitlementsIgnoringExpiry()
    }
}
