/*
 * Runs the PictureCalDateUtils calendar queries against fake providers that Robolectric registers
 * under the CalendarContract authority. Each provider's query stores the URI and selection
 * arguments it received in static fields and returns fixed rows in a MatrixCursor built on the
 * caller's projection. The tests can then check both what was asked and how the rows become events
 * keyed by day of month. All times come from at, in the JVM's default time zone.
 */
package de.quanolin.android.picturecalendarlib.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.SparseArray;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.quanolin.android.picturecalendarlib.util.PictureCalDateUtils;
import de.quanolin.android.picturecalendar.HostProvider;

@RunWith(RobolectricTestRunner.class)
public class EventAPI14Test {

	/**
	 * These are static so that the provider instances Robolectric creates can write them and the
	 * test can read them; the last query overwrites them.
	 */
	static Uri queried;
	static String[] queriedArgs;

	/** The calendar's instances, as the calendar provider would hand them out. */
	public static class InstancesProvider extends HostProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			queried = uri;
			queriedArgs = selectionArgs;
			MatrixCursor cursor = new MatrixCursor(projection);
			// Row values are positional, so this works only while getEventsAPI14 asks for exactly
			// five columns in this order; MatrixCursor rejects a row whose length differs.
			cursor.addRow(new Object[] { 1L, at(3, 9), at(3, 10), null, "Dentist" });
			cursor.addRow(new Object[] { 2L, at(3, 18), at(3, 19), null, "Cinema" });
			cursor.addRow(new Object[] { 3L, at(20, 8), at(20, 9), "FREQ=WEEKLY", "Choir" });
			return cursor;
		}
	}

	/**
	 * GregorianCalendar counts months from zero and uses the default time zone. For example, at(3,
	 * 9) is 3 March 2024, 09:00 local time.
	 */
	static long at(int day, int hour) {
		return new GregorianCalendar(2024, Calendar.MARCH, day, hour, 0).getTimeInMillis();
	}

	@Test
	public void theInstancesOfAMonthAreKeyedByTheirDayTheFirstOfADayKept() throws Exception {
		Robolectric.setupContentProvider(InstancesProvider.class, CalendarContract.AUTHORITY);

		// as the widget asks for March 2024 (months counted from 1)
		SparseArray<EventInterface> events = PictureCalDateUtils.getEventsAPI14(RuntimeEnvironment.getApplication(),
				new String[] { "4", "7" }, 2024, 3);

		// There are three instances but two entries: Dentist and Cinema both fall on 3 March, and
		// only the first, Dentist, is kept for that day.
		assertEquals(2, events.size());
		assertEquals("Dentist", events.get(3).getTitle());
		assertEquals("Choir", events.get(20).getTitle());
		assertEquals("FREQ=WEEKLY", events.get(20).getrRule());
		// Path segments 2 and 3 are the instance range. It starts at 1 March 00:00 and ends at 31
		// March 00:00 plus 86399000 ms, which is 23:59:59.
		assertEquals(String.valueOf(at(1, 0)), queried.getPathSegments().get(2));
		assertEquals(String.valueOf(at(31, 0) + 86399000L), queried.getPathSegments().get(3));
		// The calendar ids are passed through unchanged as the selection arguments.
		assertArrayEquals(new String[] { "4", "7" }, queriedArgs);
	}

	/** The calendar's events, as the calendar provider would hand them out. */
	public static class EventsProvider extends HostProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			queriedArgs = selectionArgs;
			MatrixCursor cursor = new MatrixCursor(projection);
			// Values are matched by column name, so the order of the projection does not matter
			// here.
			cursor.newRow().add("_id", 9L).add("calendar_id", 4L).add("title", "Choir").add("rrule", "FREQ=WEEKLY")
					.add("dtstart", at(20, 8)).add("dtend", at(20, 9));
			return cursor;
		}
	}

	@Test
	public void theEventsOfACalendarKeepTheirIdsAndRules() throws Exception {
		Robolectric.setupContentProvider(EventsProvider.class, CalendarContract.AUTHORITY);

		EventInterface choir = PictureCalDateUtils.getEvents(RuntimeEnvironment.getApplication(), 4, 2024, 3).get(20);

		// The id comes from the _id column (9), not from the calendar id.
		assertEquals(9, choir.getId());
		assertEquals("FREQ=WEEKLY", choir.getrRule());
		// The single calendar id is passed to the query as its string selection argument.
		assertArrayEquals(new String[] { "4" }, queriedArgs);
	}
}
