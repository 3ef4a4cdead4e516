/*
 * Offers the user's calendars as a multi-select preference. The constructor builds two parallel
 * lists from CalendarLoader's result, each calendar's display name as the visible entry and its
 * numeric id as the entry value, so position n in one list matches position n in the other and the
 * saved selection is a set of calendar ids in decimal text.
 */
package de.quanolin.android.picturecalendarlib.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import de.quanolin.android.picturecalendarlib.calendar.CalendarInfo;

import java.util.ArrayList;
import java.util.List;

@TargetApi(11)
public class CalendarListPreference extends MultiSelectListPreference {

	private CalendarInfo[] calendars = null;
	
	public CalendarListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		List<CharSequence> displayNames = new ArrayList<CharSequence>();
		List<CharSequence> ids = new ArrayList<CharSequence>();

		ArrayList<CalendarInfo> calendarList = CalendarLoader.getCalendars(context);
	    this.calendars = new CalendarInfo[calendarList.size()];
	    // The array was sized to the list, so toArray fills and returns that same array instead of
	    // allocating a new one.
	    this.calendars = calendarList.toArray(calendars);
	    for(CalendarInfo calendar :  calendarList) {
			displayNames.add(calendar.getDisplayName());
			ids.add(Long.toString(calendar.getId()));
		}

		this.setEntries(displayNames.toArray(new CharSequence[0]));
		this.setEntryValues(ids.toArray(new CharSequence[0]));
	
	}

}
