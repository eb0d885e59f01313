/*
 * Feeds an MRAID calendar event as JSON to MraidCalendarEventParser and checks the extras it
 * writes onto a calendar insert intent: title, location, description, begin and end times, and a
 * recurrence rule.
 */
package fi.selbenix.ads

import android.app.Application
import android.content.Intent
import android.provider.CalendarContract
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MraidCalendarEventParserTest {
    @Test
    fun turnsAnMraidEventIntoACalendarIntentWithItsRecurrence() {
        val event = JSONObject(
            """{"description": "Town meeting", "location": "City hall", "summary": "Budget",
               "start": "2026-03-02T18:00:00+0000", "end": "2026-03-02T19:30:00+0000",
               "recurrence": {"frequency": "weekly", "interval": 2, "daysInWeek": [1, 3],
                              "expires": "2026-06-01T00:00:00+0000"}}"""
        )
        val intent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)

        // The parser writes into the intent it is given, so the assertions read that same intent's
        // extras afterwards.
        MraidCalendarEventParser().createCalendarEvent(event, intent)

        // The event's description becomes the title, and its summary becomes the description.
        assertEquals("Town meeting", intent.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("City hall", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        assertEquals("Budget", intent.getStringExtra(CalendarContract.Events.DESCRIPTION))
        // 2026-03-02 18:00 UTC is 1772474400000 ms since the epoch; the end, an hour and a half
        // later, adds 5 400 000 ms.
        assertEquals(1772474400000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(1772479800000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        // Frequency "weekly" with interval 2 becomes FREQ=WEEKLY and INTERVAL=2, daysInWeek 1 and
        // 3 become BYDAY=MO,WE, and expires becomes UNTIL in UTC.
        assertEquals(
            "FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE;INTERVAL=2;UNTIL=20260601T000000Z;",
            intent.getStringExtra("rrule"),
        )
    }
}
