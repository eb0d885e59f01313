/*
 * Checks the text DurationFormatter gives for player times, and checks that a string from the
 * common module resolves through that module's R class.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DurationFormatterTest {
    @Test
    fun formatsPlayerTimesWithPaddingOnlyUnderHours() {
        // 2 s gives "0:02": the minutes are unpadded and the seconds take two digits.
        assertEquals("0:02", DurationFormatter.formatSeconds(2))
        // 6120 s is 1 h 42 min 0 s, which gives "1:42:00".
        assertEquals("1:42:00", DurationFormatter.formatSeconds(6120))
        // 3900 s is 1 h 5 min; with unit suffixes and no seconds it gives "1h 05min ", and the
        // trailing space comes from the suffix.
        assertEquals("1h 05min ", DurationFormatter.formatSeconds(3900, "h ", "min ", showSeconds = false))
    }

    @Test
    fun linkedResourcesKeepTheIdsThatCommonRGives() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("No internet connection",
            context.getString(fi.selbenix.common.R.string.ui_richie_no_internet_connection))
    }
}
