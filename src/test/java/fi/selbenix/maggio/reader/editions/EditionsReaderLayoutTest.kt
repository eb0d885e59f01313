package fi.selbenix.maggio.reader.editions

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Velocity
import fi.selbenix.maggio.reader.editions.compose.EditionsReaderPagesSate
import fi.selbenix.maggio.reader.editions.compose.InteractionType
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditionsReaderLayoutTest {

    private fun issueWithPages(count: Int): File {
        val dir = Files.createTempDirectory("issue").toFile()
        val pages = JSONArray()
        for (number in count downTo 1) {
            pages.put(JSONObject().put("id", "3f1c6a52-8d2e-4b7a-9c11-%012d".format(number)).put("number", number))
        }
        File(dir, "metadata.json").writeText(
            JSONObject().put("guid", "3f1c6a52-8d2e-4b7a-9c11-0a5e2f7b1d01").put("pages", pages).toString()
        )
        return dir
    }

    @Test
    fun pagesAreLaidOutAsCoverSpreadsAndBackAndASwipeTurnsToTheNextSpread() {
        val model = EditionsReaderModel.load(issueWithPages(6))
        assertEquals(
            listOf(listOf(1), listOf(2, 3), listOf(4, 5), listOf(6)),
            model.spreads.map { spread -> spread.pages.map { it.number } },
        )
        assertTrue(model.spreads.first() is EditionsSpreadModel.Cover && model.spreads.last() is EditionsSpreadModel.Back)
        assertEquals(3, EditionsReaderModel.load(issueWithPages(5)).spreads.size)

        val state = EditionsReaderPagesSate(model.spreads, EditionsReaderImageProvider(1f))
        state.getBoundaries(Constraints.fixed(1000, 700))
        val rects = state.layoutInfo.value.attributes.map { it.rect }
        // A page of 0.7 : 1 fills the height: the cover is 490 wide and centred in its slot, a spread twice that.
        assertEquals(255f, rects[0].left, 0.01f)
        assertEquals(490f, rects[0].width, 0.01f)
        assertEquals(1000f + 10f, rects[1].left, 0.01f)
        assertEquals(980f, rects[1].width, 0.01f)

        state.onTouched()
        state.onDrag(Offset(-600f, 0f))
        state.moveToStablePosition(InteractionType.Pan(Offset(500f, 350f)))
        assertEquals(1, state.currentIndex)
        assertEquals(1000f, state.layoutOffset.x, 0.01f)

        state.onTouched()
        state.onFling(Velocity(-2000f, 0f))
        assertEquals(2, state.currentIndex)

        state.scrollToPage(6)
        assertEquals(3, state.currentIndex)
    }
}
