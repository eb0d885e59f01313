/*
 * Fetches the "featured" composition from the stub server through CompositionProvider and checks
 * one of its book lists and its first member. The provider caches into a directory under filesDir
 * and keeps ETags in shared preferences. Its result arrives through subscribe, and
 * awaitOnMainLooper pumps the main looper until either callback has fired.
 */
package fi.selbenix.booklibraryui.feed

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.awaitOnMainLooper
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CompositionProviderTest {
    private val stub = StubServer.start(0)

    @After
    fun stopStub() = stub.stop()

    @Test
    fun featuredCompositionComesFromTheStubWithItsBooksAndCovers() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val networking = AppdataNetworkingImpl(context)
        // The same networking object is passed for both networking parameters, and the JSON setup
        // registers RecommendationsSerializer as the contextual serializer for
        // RecommendationsRequests.
        val provider = CompositionProvider(
            File(context.filesDir, "compositions").also { it.mkdirs() },
            URL(stub.baseUrl() + "/books/compositions"),
            networking,
            networking,
            context.getSharedPreferences("composition_etags", Context.MODE_PRIVATE),
            NetworkStateProvider(context),
            JsonSerialization.create { contextual(RecommendationsRequests::class, RecommendationsSerializer) }
        )

        var model: CompositionModel? = null
        var error: Throwable? = null
        provider.composition("featured").subscribe({ model = it }, { error = it })
        // The wait ends on either outcome, so a failure stops it early and is attached below as
        // the cause of the assertion error.
        awaitOnMainLooper { model != null || error != null }

        val featured = model ?: throw AssertionError("no composition", error)
        assertEquals(
            listOf("The Silent Harbor", "Winter Roads", "A History of Salt"),
            featured.bookListBooks("new")?.map { it.title }
        )
        // The composition's first member is looked up by its bookId among the composition's books;
        // !! fails the test when no book matches.
        val featuredBook = featured.book(featured.composition.members.first().bookId)!!
        assertEquals("Anna Lind", featuredBook.authorOrArtist)
        // Cover URLs are expected under the stub's own base URL, so they point back at the stub
        // server.
        assertTrue(featuredBook.coverUrl.toString().startsWith(stub.baseUrl() + "/books/covers/"))
    }
}
