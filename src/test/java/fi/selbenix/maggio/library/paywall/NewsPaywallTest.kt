/*
 * Drives NewsPaywall against the stub. An EntitlementsProvider fetches entitlements from the
 * stub's endpoint with whatever token tokenGateway holds, and the paywall loads each full article
 * from the stub to judge it. The test refreshes entitlements with no token, spends the only free
 * article of a one-article meter, then sets a subscriber token and refreshes again. After each
 * step it checks the state strings and states the paywall reports. Every wait goes through await,
 * which idles the main looper between checks.
 */
package fi.selbenix.maggio.library.paywall

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.PurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.rxjava.disposables.CompositeDisposable
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer
import java.net.URL

/**
 * The news paywall over the stub's articles and entitlements: metered articles open until the
 * meter runs out, then the paywall; a user the stub entitles reads the premium articles.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsPaywallTest {
    private val server = StubServer.start(0)
    private val scope = MainScope()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val networking = AppdataNetworkingImpl(app)
    /**
     * Holds the paywall's subscriptions. tearDown disposes it first, then cancels scope and stops
     * the server.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * The token starts null and is set to the subscriber's token partway through the test; the
     * second refresh is expected to pick up the new value.
     */
    private val tokenGateway = object : TokenGateway {
        override var token: String? = null
    }
    /**
     * No store purchases are ever reported, so any access that entitlements grant must come from
     * the stub's answer for the token.
     */
    private val noPurchases = object : PurchasedProductsGateway {
        override fun getPurchasedProducts(): InAppPurchaseDescriptions? = null
        override fun setPurchasedProducts(purchases: InAppPurchaseDescriptions?) = Unit
    }

    @After
    fun tearDown() {
        disposeBag.dispose()
        scope.cancel()
        server.stop()
    }

    @Test
    fun meteredArticlesOpenUntilTheMeterRunsOutAndEntitlementsOpenPremiumArticles() {
        val gson = Gson()
        val entitlements = EntitlementsProvider(
            entitlementsEndpoint = EntitlementsEndpoint.create("${server.baseUrl()}/entitlements", "GET"),
            urlAsyncFactory = UrlAsyncFactory(networking),
            tokenGateway = tokenGateway,
            purchasedProductsGateway = noPurchases,
            gson = gson,
            analyticsDataStore = EntitlementsAnalyticsDataStore(app, gson),
            shouldRefreshEntitlements = { true },
            scope = scope,
        )
        val updates = mutableListOf<EntitlementsUpdate>()
        // Every emission is collected, so updates.size counts finished refreshes: 1 after the
        // first refresh, 2 after the token change.
        entitlements.entitlementsUpdate.subscribe { updates.add(it) }
        entitlements.refreshEntitlementsIgnoringExpiry()
        await { updates.size == 1 }

        val urlSingleFactory = UrlSingleFactory.make(networking)
        // The lambda is the paywall's article loader: it fetches the stub's full article by
        // publisherId and parses it with Gson. The NewsArticle objects below carry only a
        // publisherId, so the differing states must come from what this loads.
        val paywall = NewsPaywall.create(
            app,
            NewsPaywallMeterConfig(freeArticlesPerPeriod = 1, period = "month"),
            { article ->
                urlSingleFactory.makeMemorySingle(
                    UrlDownloadRequest(URL("${server.baseUrl()}/news/articles/${article.publisherId}"))
                ).map { gson.fromJson(String(it.bytes, Charsets.UTF_8), NewsArticleFeedArticle::class.java) }
            },
            entitlements,
            disposeBag,
        )
        val free = article("tu-1001")
        val metered = article("tu-1003")
        val otherMetered = article("tu-1004")
        val premium = article("tu-1005")

        // Before anything is used, the metered article reports metered rather than access, and the
        // premium one reports no_access.
        assertEquals("access", htmlState(paywall, free))
        assertEquals("metered", htmlState(paywall, metered))
        assertEquals("no_access", htmlState(paywall, premium))

        // Spends the meter's single free article: the remaining count goes from 1 to 0. This
        // article then reads access, and the other metered one reads MeteredPaywallFull.
        paywall.requestMeteredAccessToArticle(metered)
        await { paywall.numberOfRemainingFreeArticles == 0 }
        assertEquals("access", htmlState(paywall, metered))
        assertEquals(NewsArticleAccessState.MeteredPaywallFull, accessState(paywall, otherMetered))

        // The second refresh, made with the subscriber token, must succeed. It then opens the
        // metered article the meter had shut out as well as the premium one.
        tokenGateway.token = "subscriber-token-1"
        entitlements.refreshEntitlementsIgnoringExpiry()
        await { updates.size == 2 }
        assertTrue(updates[1] is EntitlementsUpdate.Success)
        assertEquals("access", htmlState(paywall, otherMetered))
        assertEquals("access", htmlState(paywall, premium))
    }

    private fun article(id: String) = NewsArticle().apply { publisherId = id }

    private fun htmlState(paywall: NewsPaywall, article: NewsArticle): String? {
        var state: String? = null
        // Later emissions also overwrite state, but the value returned is the one present when
        // await first sees a non-null.
        paywall.accessHtmlContextStateForArticle(article).subscribe { it -> state = it }
        await { state != null }
        return state
    }

    private fun accessState(paywall: NewsPaywall, article: NewsArticle): NewsArticleAccessState? {
        var state: NewsArticleAccessState? = null
        paywall.accessStateForArticle(article).subscribe { it -> state = it }
        await { state != null }
        return state
    }

    /**
     * Polls for up to 20 seconds (20_000 ms), idling the main looper and sleeping 10 ms between
     * checks. If the deadline passes, the test fails with "timed out".
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }
}
