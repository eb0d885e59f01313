package fi.selbenix.maggio.library.books

import fi.selbenix.maggio.library.startStubOnAppPort
import fi.selbenix.maggio.library.visibleTexts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** From the app's start, Read on the EPUB book's details page opens the reader stand-in's page with the book's title. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w720dp-h2400dp")
class BooksEpubReaderTest {

    @Test
    fun openingTheBookShowsTheReaderPageWithItsTitle() {
        val stub = startStubOnAppPort()
        try {
            val reader = readHarbor(openHarborDetails())
            assertTrue(visibleTexts(reader).toString(), visibleTexts(reader).containsAll(listOf("The Silent Harbor", "Page 1 / 10")))
        } finally {
            stub.stop()
        }
    }
}
