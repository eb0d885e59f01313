/*
 * Checks that the controller, given a RadioGroup and a list of filters in the same order as the
 * group's buttons, starts on the first filter and checks its button, labels the buttons, and tells
 * its SelectionListener about each real change once. The group is built by hand from the three
 * segment ids, and the listener records every filter it receives.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Application
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.booklibraryui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FilterRadioGroupSelectorControllerTest {
    @Test
    fun tappingASegmentChoosesItsFilterOnce() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val group = RadioGroup(context)
        val ids = listOf(
            R.id.segmentedControlButtonAllBooks,
            R.id.segmentedControlButtonAllBooksFiltered,
            R.id.segmentedControlButtonDownloaded
        )
        // Each button gets its id before it is added, and the id order matches the filter order,
        // so buttons[1] pairs with AUDIOBOOKS.
        val buttons = ids.map { id -> RadioButton(context).also { it.id = id; group.addView(it) } }
        val chosen = mutableListOf<Filter>()

        val controller = FilterRadioGroupSelectorController(
            group,
            object : FilterSelector.SelectionListener {
                override fun onSelectionDidChange(filter: Filter) {
                    chosen += filter
                }
            },
            listOf(Filter.ALL, Filter.AUDIOBOOKS, Filter.DOWNLOADED)
        )

        assertEquals(Filter.ALL, controller.currentSelection)
        assertTrue(buttons[0].isChecked)
        assertEquals("Audiobooks", buttons[1].text.toString())

        buttons[2].performClick()
        // A second click on the already checked button is not a change, so DOWNLOADED appears only
        // once in chosen.
        buttons[2].performClick()
        buttons[1].performClick()

        assertEquals(listOf(Filter.DOWNLOADED, Filter.AUDIOBOOKS), chosen)
        assertEquals(Filter.AUDIOBOOKS, controller.currentSelection)
        assertTrue(buttons[1].isChecked && !buttons[2].isChecked)
    }
}
