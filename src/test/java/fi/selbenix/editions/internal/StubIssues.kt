/*
 * Builds a whole editions environment for one test: it copies the project's stubs/data into a
 * temporary folder, starts a StubServer on it with port 0, and wires an EntitlementsProvider and
 * the editions library to that server's URLs. The token in tokenGateway goes with each
 * entitlements request, and the resulting JWT reaches the library through JwtTokenProvider, so
 * changing the token changes what the stub lets through. Everything is built in the constructor,
 * and close must run after each test to cancel the coroutine scope, stop the server and delete the
 * copy.
 */
package fi.selbenix.editions.internal

import android.app.Application
import android.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import com.google.gson.Gson
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.PurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.TokenGateway
import java.io.File
import java.net.URL
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import stubs.StubServer

/** The stub server on a copy of stubs/data, and the editions set up against it as the app does. */
internal class StubIssues : AutoCloseable {
    /**
     * The temporary file only reserves a unique name; deleting it frees the path so
     * copyRecursively can create a folder there.
     */
    val dataDir: File = File.createTempFile("stub-data", "").also { it.delete() }
    val stub: StubServer
    val context: Application = ApplicationProvider.getApplicationContext()
    val etagStore = IssuesEtagStore(PreferenceManager.getDefaultSharedPreferences(context))
    val catalog: IssueCatalog
    /**
     * The entitlements provider's coroutines run in this scope on the main thread, and close
     * cancels them.
     */
    private val scope = MainScope()

    /** The signed-in user's token (null: not signed in), as the sign-in keeps it. */
    val tokenGateway = object : TokenGateway {
        // Starts signed in; tests set it to null to act as a signed-out user.
        override var token: String? = SUBSCRIBER_TOKEN
    }

    /** The user's entitlements (JWT) from the stub, as the app keeps them. */
    val entitlements: EntitlementsProvider

    init {
        // Tests edit the served files in this copy, so the project's own stubs/data stays
        // untouched.
        projectDataDir().copyRecursively(dataDir)
        stub = StubServer.start(0, dataDir.toPath())
        val networking = AppdataNetworkingImpl(context)
        val gson = Gson()
        entitlements = EntitlementsProvider(
            entitlementsEndpoint = EntitlementsEndpoint.create("${stub.baseUrl()}/entitlements", "GET"),
            urlAsyncFactory = UrlAsyncFactory(networking),
            tokenGateway = tokenGateway,
            purchasedProductsGateway = object : PurchasedProductsGateway {
                // No in-app purchases: the getter always answers null and the setter drops what it
                // gets.
                override fun getPurchasedProducts(): InAppPurchaseDescriptions? = null
                override fun setPurchasedProducts(purchases: InAppPurchaseDescriptions?) = Unit
            },
            gson = gson,
            analyticsDataStore = EntitlementsAnalyticsDataStore(context, gson),
            shouldRefreshEntitlements = { true },
            scope = scope,
        )
        // One lambda shared by the catalog and the library, so both use internal storage.
        val storage = { StorageOption.INTERNAL }
        // The loader gets the main-thread and file-system executors, and a callback that clears
        // the stored etag.
        catalog = IssueCatalog(AllIssuesLoader(context, UiThreadExecutor, ExecutorPool.fsExecutor, storage, { etagStore.setEtag(null) }))
        // All endpoints point at this stub, and downloads take their JWT from the same
        // entitlements the tests refresh.
        EditionsLibrarySetup.configure(
            context = context,
            issueCatalog = catalog,
            appdataNetworking = networking,
            issuesEtagStore = etagStore,
            storageLocationProvider = storage,
            serviceEndpoint = "${stub.baseUrl()}/distribution/",
            serverName = "timesunion",
            contentEndpointTemplate = "${stub.baseUrl()}/dist/%s",
            distBaseUrl = "${stub.baseUrl()}/dist/",
            debugDownloadInfoUrl = URL("${stub.baseUrl()}/editions/download_info"),
            jwtProvider = JwtTokenProvider(EditionsTokenProvider(entitlements)),
        )
    }

    override fun close() {
        // The scope is cancelled first so no entitlements coroutine is left running after the
        // test.
        scope.cancel()
        stub.stop()
        dataDir.deleteRecursively()
    }

    private fun projectDataDir(): File {
        // Walks up from the working directory until a folder holds stubs/data, so the lookup works
        // from the module folder or from a parent; reaching the root without a match throws.
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        while (dir != null) {
            val data = File(dir, "stubs/data")
            if (data.isDirectory) return data
            dir = dir.parentFile
        }
        error("stubs/data not found")
    }

    companion object {
        const val ENTITLED_GUID = "3f1c6a52-8d2e-4b7a-9c11-0a5e2f7b1d01"
        const val SUBSCRIBER_TOKEN = "subscriber-token-1"
        /** An issue only a user with the "timesunion" entitlement may download. */
        const val SUBSCRIBER_GUID = "3f1c6a52-8d2e-4b7a-9c11-0a5e2f7b1d02"
    }
}
