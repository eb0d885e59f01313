/*
 * Fills an Android calendar Intent from a JSON event object. createCalendarEvent copies the text
 * fields, turns "start" and "end" into epoch-millisecond begin and end times through
 * BASIC_DATE_FORMAT, and passes any "recurrence" object to parseRecurrence. parseRecurrence builds
 * an RFC 5545 rule and stores it as the "rrule" extra. Every field is read in its own try block,
 * so a missing or malformed field is logged at debug level and skipped while the rest are still
 * set. Both formatters are instance fields, so each parser holds its own formatter state.
 */
package fi.selbenix.ads;

import android.content.Intent;
import android.provider.CalendarContract;

import fi.selbenix.common.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class MraidCalendarEventParser {

  /**
   * Indexed by the integer weekday in the recurrence JSON, 0 for Sunday through 6 for Saturday;
   * rruleDayForIntegerDay reads from it.
   */
  public static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

  /**
   * Reads input dates whose seconds are followed by a numeric zone offset such as +0200.
   */
  public final SimpleDateFormat BASIC_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
  /**
   * Writes UNTIL values in compact form; the instance initializer below pins it to UTC.
   */
  public final SimpleDateFormat EXPIRATION_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

  {
    // The expiration format ends in a literal 'Z', so it has to be written in UTC
    EXPIRATION_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Frequency is required: without it nothing is added to the intent. Every other field becomes
   * null when absent or malformed and is then left out of the rule.
   */
  private void parseRecurrence(@NotNull JSONObject jsonObject, @NotNull Intent intent) {
    String frequency = null;
    try {
      frequency = jsonObject.getString("frequency");
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    if (frequency == null) {
      Log.warn("No frequency set.");
      return;
    }

    Integer interval = null;
    try {
      interval = jsonObject.getInt("interval");
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    Date expires = null;
    try {
      String dateString = jsonObject.getString("expires");
      expires = BASIC_DATE_FORMAT.parse(dateString);
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    // If an element partway through is not an integer, the list stays non-null and keeps the
    // elements read before the failure; the same holds for the three lists below.
    ArrayList<Integer> daysInWeek = null;
    try {
      JSONArray array = jsonObject.getJSONArray("daysInWeek");
      daysInWeek = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        daysInWeek.add(array.getInt(i));
      }
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    ArrayList<Integer> daysInMonth = null;
    try {
      JSONArray array = jsonObject.getJSONArray("daysInMonth");
      daysInMonth = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        daysInMonth.add(array.getInt(i));
      }
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    ArrayList<Integer> daysInYear = null;
    try {
      JSONArray array = jsonObject.getJSONArray("daysInYear");
      daysInYear = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        daysInYear.add(array.getInt(i));
      }
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    ArrayList<Integer> monthsInYear = null;
    try {
      JSONArray array = jsonObject.getJSONArray("monthsInYear");
      monthsInYear = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        monthsInYear.add(array.getInt(i));
      }
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    // RFC 5545 recurrence rule format.
    String rruleString;

    // Each frequency reads only its own lists: weekly uses daysInWeek, monthly uses daysInMonth,
    // yearly uses monthsInYear and daysInYear. For example, weekly with daysInWeek [1,3] gives
    // "FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE".
    if (frequency.equals("daily")) {
      rruleString = "FREQ=DAILY";
    } else if (frequency.equals("weekly")) {
      rruleString = "FREQ=WEEKLY";
      if (daysInWeek != null) {
        rruleString += ";WKST=SU";
        rruleString += ";BYDAY=";
        for (int i = 0; i < daysInWeek.size(); i++) {
          String tmpString = rruleDayForIntegerDay(daysInWeek.get(i));
          // An out-of-range day ends the loop but keeps the days already written, so [1,9,3]
          // yields "BYDAY=MO".
          if (tmpString == null) {
            Log.warn("Invalid value in days.");
            break;
          } else if (i > 0) {
            rruleString += ("," + tmpString);
          } else {
            rruleString += tmpString;
          }
        }
      }
    } else if (frequency.equals("monthly")) {
      rruleString = "FREQ=MONTHLY";
      if (daysInMonth != null) {
        rruleString += ";BYMONTHDAY=";
        for (int i = 0; i < daysInMonth.size(); i++) {
          // Month days are copied as written, joined by commas.
          Integer day = daysInMonth.get(i);
          if (i > 0) {
            rruleString += ("," + day.toString());
          } else {
            rruleString += day.toString();
          }
        }
      }
    } else if (frequency.equals("yearly")) {
      rruleString = "FREQ=YEARLY";
      if (monthsInYear != null) {
        rruleString += ";BYMONTH=";
        for (int i = 0; i < monthsInYear.size(); i++) {
          Integer month = monthsInYear.get(i);
          if (i > 0) {
            rruleString += ("," + month.toString());
          } else {
            rruleString += month.toString();
          }
        }
      }
      // BYMONTH and BYYEARDAY can both appear in the same yearly rule.
      if (daysInYear != null) {
        rruleString += ";BYYEARDAY=";
        for (int i = 0; i < daysInYear.size(); i++) {
          Integer day = daysInYear.get(i);
          if (i > 0) {
            rruleString += ("," + day.toString());
          } else {
            rruleString += day.toString();
          }
        }
      }
    } else {
      // An unknown frequency returns before any extra is set, so the intent carries no recurrence.
      Log.warn("Invalid frequency: " + frequency);
      return;
    }
    // Each part after the FREQ block ends in ";". For example, daily with interval 2 gives
    // "FREQ=DAILY;INTERVAL=2;".
    rruleString += ";";

    if (interval != null) {
      rruleString += "INTERVAL=" + interval.toString() + ";";
    }

    if (expires != null) {
      // The parsed instant is written in UTC. For example, 12:00:00+0200 becomes ...T100000Z.
      String dateString = EXPIRATION_DATE_FORMAT.format(expires);
      rruleString += "UNTIL=" + dateString + ";";
    }

    intent.putExtra("rrule", rruleString);
  }

  /**
   * Returns null outside 0–6 so the weekly loop can stop.
   */
  private String rruleDayForIntegerDay(@NotNull Integer day) {
    if (day < 0 || day > 6) {
      return null;
    } else {
      return DAYS[day];
    }
  }

  /**
   * Note the mapping: JSON "description" becomes the event TITLE, and "summary" becomes the event
   * DESCRIPTION.
   */
  public void createCalendarEvent(@NotNull JSONObject jsonObject, @NotNull Intent intent) {
    try {
      intent.putExtra(CalendarContract.Events.TITLE, jsonObject.getString("description"));
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    try {
      intent.putExtra(CalendarContract.Events.EVENT_LOCATION, jsonObject.getString("location"));
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    try {
      intent.putExtra(CalendarContract.Events.DESCRIPTION, jsonObject.getString("summary"));
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    try {
      String dateString = jsonObject.getString("start");
      // If parsing fails, the exception skips putExtra, so no begin time is set.
      Date date = BASIC_DATE_FORMAT.parse(dateString);
      intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime());
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    try {
      String dateString = jsonObject.getString("end");
      Date date = BASIC_DATE_FORMAT.parse(dateString);
      intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.getTime());
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    try {
      // An absent "recurrence" throws here and is logged, so the intent gets no rrule.
      JSONObject recurrence = jsonObject.getJSONObject("recurrence");
      parseRecurrence(recurrence, intent);
    } catch (Exception e) {
      Log.debug(e.toString());
    }
  }
}
