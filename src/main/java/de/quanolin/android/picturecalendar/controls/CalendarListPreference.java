/*
 * Fills a multi-select preference with the device calendars returned by
 * PictureCalDateUtils.getDeviceCalendars, showing each calendar's name and storing its numeric id
 * as a string.
 */
package de.quanolin.android.picturecalendar.controls;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import de.quanolin.android.picturecalendarlib.entity.CalendarInfo;
import de.quanolin.android.picturecalendarlib.util.PictureCalDateUtils;

import java.util.ArrayList;
import java.util.List;

public class CalendarListPreference extends MultiSelectListPreference {
    private CalendarInfo[] calendarInfos = null;

    public CalendarListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        List<String> calendarNames = new ArrayList<String>();
        List<String> calendarIds = new ArrayList<String>();

        ArrayList<CalendarInfo> calendars = PictureCalDateUtils.getDeviceCalendars(context);

        calendarInfos = new CalendarInfo[calendars.size()];
        calendarInfos = calendars.toArray(calendarInfos);

        for (CalendarInfo calInfo : calendars) {
            calendarNames.add(calInfo.getName());
            // Ids become decimal strings because a MultiSelectListPreference keeps its selection
            // as strings, so id 7 is stored as "7".
            calendarIds.add(Long.valueOf(calInfo.getId()).toString());
        }

        // Names and ids are filled in the same loop, so entry i and value i always describe the
        // same calendar.
        setEntries(calendarNames.toArray(new CharSequence[0]));
        setEntryValues(calendarIds.toArray(new CharSequence[0]));
    }
}
