package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The user's entitlements from the app config's entitlements service. Each refresh asks
 * [entitlementsEndpoint] with the user's token (from [tokenGateway]) as a bearer token; the answer's
 * JWT carries the entitlements. An HTTP 401 is reported on [unauthorizedResponseObservable] (the
 * app logs the user out on it).
 */
class EntitlementsProvider(
    private val entitlementsEndpoint: EntitlementsEndpoint,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val tokenGateway: TokenGateway,
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val gson: Gson,
    private val analyticsDataStore: EntitlementsAnalyticsDataStore,
    private val shouldRefreshEntitlements: () -> Boolean,
    private val scope: CoroutineScope,
) {
    private val jwtSubject = BehaviorSubject.createDefault(Optional<String>(null))
    private val analyticsDataSubject = BehaviorSubject.create<Map<String, Any>>()
    private val entitlementsUpdateSubject = PublishSubject.create<EntitlementsUpdate>()
    private val unauthorizedResponseSubject = PublishSubject.create<Unit>()

    private var refreshJob: Job? = null

    init {
        analyticsDataStore.analyticsData?.let { analyticsDataSubject.onNext(it) }
    }

    /** The user's current JWT, null before the first answer and after [clearEntitlements]. */
    var jwt: String? = null
        private set(value) {
            val changed = field != value
            field = value
            if (changed) jwtSubject.onNext(Optional(value))
        }

    /** The current JWT at once, then each change. */
    val jwtObservable: Observable<Optional<String>>
        get() = jwtSubject

    /** The entitlements the current JWT grants. */
    val currentEntitlements: List<String>
        get() = jwt?.let { Jwt(it).entitlements }.orEmpty()

    /** Whether the last answer opened everything (an all-access entitlement). */
    var hasAccessToEverything: Boolean = false
        private set

    /** Whether the last answer was given for the user's store purchases (sent with the request). */
    var entitlementsFromPurchases: Boolean = false
        private set

    /** Each refresh's outcome. */
    val entitlementsUpdate: Observable<EntitlementsUpdate>
        get() = entitlementsUpdateSubject

    /** The analytics attributes of the user (the last stored ones first). */
    val analyticsDataObservable: Observable<Map<String, Any>>
        get() = analyticsDataSubject

    /** Emits when the service refused the user's token (HTTP 401). */
    val unauthorizedResponseObservable: Observable<Unit>
        get() = unauthorizedResponseSubject

    /**
     * Starts a refresh whatever the expiry of the current JWT. Returns false when none starts (the
     * app does not refresh now, e.g. in the background); true when one started or is running.
     */
    fun refreshEntitlementsIgnoringExpiry(): Boolean {
        if (!shouldRefreshEntitlements()) {
            return false
        }
        if (refreshJob?.isActive == true) {
            return true
        }
        refreshJob = scope.launch { refresh() }
        return true
    }

    /** Refreshes when there is no JWT or the current one has expired. */
    fun refreshJwt() {
        val expiresAt = jwt?.let { Jwt(it).expiresAtMillis }
        if (jwt == null || (expiresAt != null && expiresAt <= System.currentTimeMillis())) {
            refreshEntitlementsIgnoringExpiry()
        }
    }

    /** Forgets the JWT and the analytics attributes (on log out). */
    fun clearEntitlements() {
        refreshJob?.cancel()
        refreshJob = null
        jwt = null
        hasAccessToEverything = false
        entitlementsFromPurchases = false
        analyticsDataStore.analyticsData = null
        analyticsDataSubject.onNext(emptyMap())
    }

    private suspend fun refresh() {
        val update = try {
            val request = request()
            val memory = urlAsyncFactory.downloadToMemory(request.request)
            handleResponse(memory.statusCode, String(memory.bytes, Charsets.UTF_8), request.purchasesSent)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.warn("Entitlements refresh failed: $e")
            EntitlementsUpdate.Failure(e)
        }
        entitlementsUpdateSubject.onNext(update)
    }

    private class Request(val request: UrlDownloadRequest, val purchasesSent: Boolean)

    private fun request(): Request {
        val headers = mutableMapOf<String, String>()
        tokenGateway.token?.let { headers["Authorization"] = "Bearer $it" }
        val purchases = purchasedProductsGateway.getPurchasedProducts()?.takeUnless { it.isEmpty() }
        val isPost = entitlementsEndpoint.method == URLDownload.RequestMethod.POST
        val body = if (isPost) {
            headers["Content-Type"] = "application/json"
            (purchases?.jsonRepresentation() ?: "{}").toByteArray()
        } else {
            null
        }
        return Request(
            UrlDownloadRequest(
                entitlementsEndpoint.url,
                headers = headers,
                method = entitlementsEndpoint.method,
                body = body,
            ),
            purchasesSent = isPost && purchases != null,
        )
    }

    private fun handleResponse(statusCode: Int, text: String, purchasesSent: Boolean): EntitlementsUpdate {
        if (statusCode == 401) {
            Log.debug("Entitlements service refused the user's token")
            unauthorizedResponseSubject.onNext(Unit)
            return EntitlementsUpdate.Failure(null, statusCode)
        }
        if (statusCode / 100 != 2) {
            return EntitlementsUpdate.Failure(null, statusCode)
        }
        val response = EntitlementsWorkerResponse.response(text)
            ?: return EntitlementsUpdate.Failure(Exception("could not parse entitlements"), statusCode)

        response.refreshedToken?.let { tokenGateway.token = it }
        @Suppress("UNCHECKED_CAST")
        val analyticsData = (parseAnalyticsData(JSONObject(text)) as Map<String, Any>?).orEmpty()
        analyticsDataStore.analyticsData = analyticsData
        hasAccessToEverything = response.entitlements.accessToEverything
        entitlementsFromPurchases = purchasesSent
        jwt = response.jwt
        analyticsDataSubject.onNext(analyticsData)
        return EntitlementsUpdate.Success(response.jwt, currentEntitlements)
    }
}
