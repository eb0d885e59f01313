/*
 * Runs AppConfigUpdater twice against the stub's distribution endpoint, with the asset pack
 * downloaded through Fetch into the app's files directory. The first run must report Updated and
 * leave behind the config, its news tab, an etag and the pack's paywall.html. The second run must
 * report NotUpdated and keep the same etag and config. The user profile and asset pack source are
 * created once and shared by both runs.
 */
package fi.selbenix.maggio.library.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.urldownload.awaitOnMainLooper
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppConfigUpdaterTest {
    private val stub = StubServer.start(0)

    @After
    fun stopStub() = stub.stop()

    /**
     * GlobalScope needs the delicate-API opt-in, and Deferred.getCompleted needs the experimental
     * one.
     */
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    @Test
    fun firstUpdateStoresTheConfigAndItsAssetPackAndTheSecondIsNotModified() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val networking = AppdataNetworkingImpl(context)
        val userProfile = UserProfile.newInstance(context)
        val assetPackSource = AssetPackSource()
        val updater = AppConfigUpdater(
            context,
            context.packageName,
            userProfile = userProfile,
            distributionServiceEndpoint = "${stub.baseUrl()}/distribution/",
            urlAsyncFactory = UrlAsyncFactory(networking),
            assetPackDownloader = AssetPackDownloader(
                context = context,
                fetch = Fetch(context.filesDir, File(context.filesDir, "fetch-temp"), networking),
                assetPackSource = assetPackSource,
            ),
        )

        fun update(): AppConfigUpdater.Result {
            // Dispatchers.Unconfined starts the suspend call on the calling thread.
            // awaitOnMainLooper then keeps the main looper moving until the deferred completes, so
            // getCompleted can be read without suspending.
            val result = GlobalScope.async(Dispatchers.Unconfined) { updater.updateAppConfigAndAssetPack() }
            awaitOnMainLooper { result.isCompleted }
            return result.getCompleted()
        }

        assertSame(AppConfigUpdater.Result.Updated, update())
        assertEquals("stub-timesunion", userProfile.appConfig?.richieAppId)
        assertTrue(userProfile.tabConfigurations!!.any { it.identifier == "news" })
        // Kept for comparison after the second run, which must leave it unchanged.
        val etag = userProfile.appConfigEtag
        assertNotNull(etag)
        assertTrue(File(assetPackSource.assetPack!!.assetsDir, "paywall.html").isFile)

        assertSame(AppConfigUpdater.Result.NotUpdated, update())
        assertEquals(etag, userProfile.appConfigEtag)
        assertEquals("stub-timesunion", userProfile.appConfig?.richieAppId)
    }
}
