/*
 * Exercises the article meter with a limit of two free articles a month. The meter keeps its usage
 * in SharedPreferencesMeterDataStore, so a second meter built on the same app context sees what
 * the first one used.
 */
package fi.selbenix.maggio.library.paywall

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.NormalClock
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsPaywallMeterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val config = NewsPaywallMeterConfig(freeArticlesPerPeriod = 2, period = "month")

    // Built as NewsPaywall.create builds it.
    private fun meter() = NewsPaywallMeter(
        config,
        SharedPreferencesMeterDataStore(app),
        NormalClock(),
        scheduleTimer = { fireDate, action ->
            HandlerRunner().apply { schedule(fireDate.time - Date().time, action) }
        },
    )

    @Test
    fun meteredArticlesCountDownUntilNoneIsLeft() {
        val meter = meter()
        assertEquals(2, meter.numberOfRemainingFreeArticles())

        meter.useFreeArticle("article-1")
        // Using the same article twice counts once: 2 minus one distinct article leaves 1.
        meter.useFreeArticle("article-1")
        assertEquals(1, meter.numberOfRemainingFreeArticles())
        assertFalse(meter.areAllFreeArticlesUsed)

        // A second distinct article reaches the limit: 2 − 2 = 0.
        meter.useFreeArticle("article-2")
        assertEquals(0, meter.numberOfRemainingFreeArticles())
        assertTrue(meter.areAllFreeArticlesUsed)

        // No access for a third article; the ones read stay open, also for a meter built anew.
        meter.useFreeArticle("article-3")
        // The fresh meter reads the stored usage. Only article-1 and article-2 count as used,
        // which shows that article-3 was not recorded once the limit was reached.
        val again = meter()
        assertFalse(again.hasAccessTo("article-3"))
        assertTrue(again.hasAccessTo("article-1"))
        assertEquals(2, again.numberOfUsedFreeArticles())
        assertEquals("0/2 free articles left", again.remainingFreeArticlesStateText)
    }
}
