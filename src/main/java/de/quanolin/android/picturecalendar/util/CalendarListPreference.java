/*
 * Fills a multi-select list with the calendars that CalendarSources returns. Each calendar's name
 * is shown and its id is stored as text, so the saved selection is a set of id strings.
 */
package de.quanolin.android.picturecalendar.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import de.quanolin.android.picturecalendar.calendar.CalendarInfo;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CalendarListPreference extends MultiSelectListPreference {
  private CalendarInfo[] calendarInfos = null;

  public CalendarListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    List<CharSequence> entries = new ArrayList<CharSequence>();
    List<CharSequence> entryValues = new ArrayList<CharSequence>();

    // The calendars are read once, when the preference is built, so calendars added later do not
    // show until the preference is created again.
    ArrayList<CalendarInfo> calendars = CalendarSources.getCalendars(context);
    calendarInfos = new CalendarInfo[calendars.size()];
    calendarInfos = calendars.toArray(calendarInfos);

    for (CalendarInfo info : calendars) {
      entries.add(info.name);
      entryValues.add(Long.toString(info.id));
    }

    setEntries(entries.toArray(new CharSequence[0]));
    setEntryValues(entryValues.toArray(new CharSequence[0]));
  }
}
