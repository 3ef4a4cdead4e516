/*
 * Checks the PictureCalDateUtils helpers: month lengths, the weekday of each day, the first
 * weekday of a month, localized month names and a checked long-to-int narrowing. It also checks,
 * in a Robolectric activity, where downloadFile asks DownloadManager to save a file. Months are
 * the zero-based java.util.Calendar constants, and weekdays are its SUNDAY (1) to SATURDAY (7)
 * values.
 */
package de.quanolin.android.picturecalendarlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureCalDateUtilsTest {

	@Test
	public void daysPerMonthFollowLeapYears() throws Exception {
		// These cases follow the Gregorian leap rule: every fourth year, except centuries not
		// divisible by 400. So 1900 has 28 days and 2000 has 29.
		assertEquals(29, PictureCalDateUtils.getDaysPerMonth(2024, Calendar.FEBRUARY));
		assertEquals(28, PictureCalDateUtils.getDaysPerMonth(2023, Calendar.FEBRUARY));
		assertEquals(28, PictureCalDateUtils.getDaysPerMonth(1900, Calendar.FEBRUARY));
		assertEquals(29, PictureCalDateUtils.getDaysPerMonth(2000, Calendar.FEBRUARY));
		assertEquals(31, PictureCalDateUtils.getDaysPerMonth(2023, Calendar.DECEMBER));
		assertEquals(30, PictureCalDateUtils.getDaysPerMonth(2023, Calendar.APRIL));
	}

	@Test
	public void ordinalsStartAtTheFirstWeekdayAndWrapAfterSaturday() throws Exception {
		// 1 February 2024 was a Thursday
		int[] ordinals = PictureCalDateUtils.getDaysOrdinals(2024, Calendar.FEBRUARY);
		// There is one entry per day, and index 0 is the 1st.
		assertEquals(29, ordinals.length);
		// After SATURDAY (7) the values wrap to SUNDAY (1), not 8.
		assertArrayEquals(new int[] { Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY,
				Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY },
				java.util.Arrays.copyOf(ordinals, 8));
		// Index 28, the 29th, is exactly four weeks after the 1st, so it falls on the same
		// weekday.
		assertEquals(Calendar.THURSDAY, ordinals[28]);
		// 1 September 2024 was a Sunday
		assertEquals(Calendar.SUNDAY, PictureCalDateUtils.getFirstDayOfMonth(2024, Calendar.SEPTEMBER));
	}

	@Test
	public void monthNamesAreInTheLocaleAndRussianInTheNominative() {
		// Russian dates use the genitive мая; expecting Май shows the capitalized nominative
		// stand-alone form is returned.
		assertEquals("Januar", PictureCalDateUtils.getMonthName(Calendar.JANUARY, Locale.GERMAN));
		assertEquals("December", PictureCalDateUtils.getMonthName(Calendar.DECEMBER, Locale.ENGLISH));
		assertEquals("Май", PictureCalDateUtils.getMonthName(Calendar.MAY, new Locale("ru")));
	}

	@Test
	public void safeLongToIntKeepsIntsAndRefusesLongerValues() {
		// Both int bounds pass through unchanged.
		assertEquals(Integer.MIN_VALUE, PictureCalDateUtils.safeLongToInt(Integer.MIN_VALUE));
		assertEquals(Integer.MAX_VALUE, PictureCalDateUtils.safeLongToInt(Integer.MAX_VALUE));
		try {
			// The 1L makes the sum long, giving 2147483648. Plain int addition would overflow to
			// MIN_VALUE and be accepted.
			PictureCalDateUtils.safeLongToInt(Integer.MAX_VALUE + 1L);
			// AssertionError is not caught by the IllegalArgumentException handler below, so the
			// test fails here.
			throw new AssertionError("a value past int was accepted");
		} catch (IllegalArgumentException expected) {
			// The message is compared in full, so a change to its wording breaks this test.
			assertEquals("2147483648 cannot be cast to int without changing its value.", expected.getMessage());
		}
	}

	@Test
	public void aDownloadIsSavedAsAFileInTheDownloadsFolder() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// downloadFile is an instance method, so the test needs an instance.
		new PictureCalDateUtils().downloadFile(activity, "https://example.com/calendars/summer.piccal");

		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// The destination is the public Pictures folder plus PictureCalendar/downloads, and the
		// file name is the last segment of the URL path; getRequest(0) is the first request
		// queued.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PictureCalendar/downloads/summer.piccal",
				shadowOf(shadowOf(manager).getRequest(0)).getDestination().getPath());
	}
}
