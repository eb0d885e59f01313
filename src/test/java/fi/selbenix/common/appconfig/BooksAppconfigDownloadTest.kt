/*
 * Downloads the books appconfig from a StubServer through AppconfigDownload, with an
 * AppconfigStore backed by shared preferences. The first fetch must succeed and fill the store
 * with the composition list and a composition prefix URL on the stub's base address. A second
 * fetch of the same URL must report NOT_MODIFIED. A new AppconfigStore on the same preferences and
 * key must then read back an equal config, which shows the value was saved to preferences and not
 * only held in memory.
 */
package fi.selbenix.common.appconfig

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.awaitOnMainLooper
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BooksAppconfigDownloadTest {
    private val stub = StubServer.start(0)

    @After
    fun stopStub() = stub.stop()

    @Test
    fun booksConfigIsStoredThenNotModified() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val networking = AppdataNetworkingImpl(context)
        val preferences = context.getSharedPreferences("books-appconfig", Context.MODE_PRIVATE)
        val store = AppconfigStore(BooksConfig.serializer(), preferences, "books_config")
        val download = AppconfigDownload(
            URL(stub.baseUrl() + "/distribution/books/appconfig.json"),
            networking,
            networking,
            store,
            preferences,
            NetworkStateProvider(context)
        )

        // Turns the callback into a return value by polling the main looper until the result is
        // set.
        fun fetch(): EtagDownload.Result {
            var result: EtagDownload.Result? = null
            download.download { result = it }
            awaitOnMainLooper { result != null }
            return result!!
        }

        assertEquals(EtagDownload.Result.SUCCESS, fetch())
        assertEquals(listOf("featured", "podcasts"), store.appconfig?.appContentCompositions)
        assertEquals(stub.baseUrl() + "/books/compositions", store.appconfig?.compositionPrefixUrl.toString())
        assertEquals(EtagDownload.Result.NOT_MODIFIED, fetch())

        val reopened = AppconfigStore(BooksConfig.serializer(), preferences, "books_config")
        assertEquals(store.appconfig, reopened.appconfig)
    }
}
