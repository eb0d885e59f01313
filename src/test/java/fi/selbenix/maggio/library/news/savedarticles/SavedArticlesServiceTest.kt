/*
 * Wires the saved-articles path by hand against the stub. An entitlements provider obtains a JWT,
 * and a list service reads and writes the saved-articles list with it. SavedArticlesService
 * toggles an article in that list, and a feed provider requests the saved feed with the
 * authorization header. The test toggles once, waits until both the service's articles and the
 * stub's list hold tu-1002, and checks that the feed has just that article. It then toggles again
 * and checks that both sides and the feed come back empty. Disposables and the coroutine scope
 * live in fields so tearDown can end them.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import com.google.gson.Gson
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.PurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.TokenGateway
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import fi.selbenix.maggio.library.news.FeedUpdates
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/**
 * Saving an article puts it in the user's saved-articles list of the list service, and the saved
 * feed (requested with the user's token) then shows it; saving it again removes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SavedArticlesServiceTest {
    private val stub = StubServer.start(0)
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val cacheDir = Files.createTempDirectory("saved-articles").toFile()
    /**
     * Shared by the list service and SavedArticlesService. tearDown disposes it so their
     * subscriptions end with the test.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * One download queue serves both the list requests and the saved feed.
     */
    private val queue = URLDownloadQueue("saved-articles", application)

    /**
     * Scope for the entitlements provider. tearDown cancels it first, before the disposables and
     * the stub.
     */
    private val scope = MainScope()

    @After
    fun tearDown() {
        scope.cancel()
        disposeBag.dispose()
        stub.stop()
        cacheDir.deleteRecursively()
    }

    @Test
    fun savedArticleIsInTheSavedListAndFeedUntilItIsSavedAgain() {
        // The signed-in user's JWT, from the entitlements service, authorizes the list service and the saved feed.
        val gson = Gson()
        val tokenGateway = object : TokenGateway {
            override var token: String? = "reader-token-2"
        }
        val entitlements = EntitlementsProvider(
            entitlementsEndpoint = EntitlementsEndpoint.create("${stub.baseUrl()}/entitlements", "GET"),
            urlAsyncFactory = UrlAsyncFactory(AppdataNetworkingImpl(application)),
            tokenGateway = tokenGateway,
            purchasedProductsGateway = object : PurchasedProductsGateway {
                // Reports no stored purchases and ignores any that are set.
                override fun getPurchasedProducts(): InAppPurchaseDescriptions? = null
                override fun setPurchasedProducts(purchases: InAppPurchaseDescriptions?) = Unit
            },
            gson = gson,
            analyticsDataStore = EntitlementsAnalyticsDataStore(application, gson),
            shouldRefreshEntitlements = { true },
            scope = scope,
        )
        // Refreshes regardless of expiry. awaitUntil then pumps the looper until a JWT is present.
        entitlements.refreshEntitlementsIgnoringExpiry()
        awaitUntil { entitlements.jwt != null }
        // Captured once for the direct stub queries in listIsEmptyOnStub. The list API is given a
        // lambda that reads entitlements.jwt instead.
        val token = entitlements.jwt!!
        val parser = ListAPIParser(JsonSerialization.default)
        // The same parser instance serves both the networking layer and the service, and the list
        // cache file sits in the temporary directory.
        val listService = ListAPIService(
            listId = "saved-articles",
            pageSize = 10,
            networking = ListAPINetworking(
                api = ListAPI("${stub.baseUrl()}/lists", JsonSerialization.default) { entitlements.jwt },
                urlSingleFactory = UrlSingleFactory.make(queue),
                parser = parser,
            ),
            parser = parser,
            cache = ListAPICache(cacheDir.resolve("list.json")),
            disposeBag = disposeBag,
        )
        // The callbacks do nothing; this lifecycle exists only to build the toast poster.
        val lifecycle = ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
            override fun onAppToForeground() = Unit
            override fun onAppToBackground() = Unit
        })
        val service = SavedArticlesService(
            service = listService,
            toastPoster = ForegroundToastPoster(application, lifecycle),
            disposeBag = disposeBag,
            context = LocaleContext(application, null),
        )
        // Only publisherId and contentHash are set. The checks below match on publisherId.
        val article = NewsArticle().apply {
            publisherId = "tu-1002"
            contentHash = "h1002a"
        }

        service.toggleArticle(article)
        // Waits for both sides, the service's articles and the stub's stored list, so the feed
        // request below sees the saved entry.
        awaitUntil { service.articles.value.orEmpty().any { it.publisherId == "tu-1002" } && !listIsEmptyOnStub(token) }
        assertTrue(service.isSaved(article))

        // The saved feed is made per user: it is requested with the user's token.
        val factory = NewsFeedProviderFactory(
            newsFeedQueue = queue,
            urlFactory = { null },
            cacheDir = cacheDir.absolutePath,
            rateLimiter = entitlements,
        )
        // sendAuthorizationHeader is set only on this configuration, and the factory was given
        // entitlements as its rateLimiter.
        val savedFeed = factory.getNewsFeedProvider(
            NewsFeedClientConfiguration("${stub.baseUrl()}/news/saved", sendAuthorizationHeader = true),
        )!!
        val updates = FeedUpdates().also { savedFeed.addListener(it) }
        savedFeed.update()
        // Exactly tu-1002, because the list holds only what this test saved.
        assertEquals(listOf("tu-1002"), updates.awaitUpdate()!!.articles!!.map { it.publisherId })

        // Toggling an article that is already saved removes it.
        service.toggleArticle(article)
        awaitUntil { service.articles.value.orEmpty().isEmpty() && listIsEmptyOnStub(token) }
        savedFeed.update()
        // The same listener is reused, and awaitUpdate is called with 2 for this second update.
        assertEquals(emptyList<String>(), updates.awaitUpdate(2)!!.articles!!.map { it.publisherId })
    }

    /**
     * Reads the stub's list with the bearer token and checks only that tu-1002 is absent from the
     * raw text. An error status makes getInputStream throw instead of returning false.
     */
    private fun listIsEmptyOnStub(token: String): Boolean {
        val connection = java.net.URL("${stub.baseUrl()}/lists").openConnection()
        connection.setRequestProperty("Authorization", "Bearer $token")
        return !connection.getInputStream().bufferedReader().readText().contains("tu-1002")
    }

    /**
     * Pumps the main looper about every 20 ms until condition holds, and fails after 20 seconds.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
