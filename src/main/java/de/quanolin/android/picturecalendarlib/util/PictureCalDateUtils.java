/*
 * Calendar and contact helpers for a month view, with no mutable state. The date helpers turn a
 * year and a month into a Calendar by parsing a built date string, then derive the weekday of the
 * 1st, the day count and the weekday names for each day. The provider queries read device
 * calendars, a month's events keyed by day of month, contact birthdays grouped by month and day,
 * and contact email rows. Most date helpers take January as 0, but getEvents and getEventsAPI14
 * take January as 1 and pass month - 1 to getDaysPerMonth. Cursors returned by the contact queries
 * stay open, so the caller must close them.
 */
package de.quanolin.android.picturecalendarlib.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import de.quanolin.android.picturecalendarlib.entity.CalendarInfo;
import de.quanolin.android.picturecalendarlib.entity.Event;
import de.quanolin.android.picturecalendarlib.entity.EventAPI14;
import de.quanolin.android.picturecalendarlib.entity.EventInterface;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PictureCalDateUtils {
	private static final String TAG = "PictureCalDateUtils";

	/**
	 * The ordinals are the slot positions in the array getDaysStrings returns: NUMBERS is 0,
	 * SHORTNAMES is 1 and LONGNAMES is 2.
	 */
	public static enum DayIndex {
		NUMBERS, SHORTNAMES, LONGNAMES
	}

	public static final int FIRST_DAY_OF_WEEK = Calendar.MONDAY;
	/**
	 * Space-separated with a trailing space, the same layout getDaysStrings builds for its NUMBERS
	 * entry.
	 */
	public static final String DAY_NUMBERS1to16 = "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 ";
	public static final CharSequence DAY_NUMBERS17to28 = "17 18 19 20 21 22 23 24 25 26 27 28 ";
	/**
	 * Bundle keys under which readBirthDays stores each contact's data.
	 */
	public static final String LOCKUP_KEY = "LOCKUP_KEY";
	public static final String CONTACT_NAME = "CONTACT_NAME";
	public static final String CONTACT_BDAY = "CONTACT_BDAY";
	public static final String CONTACT_ID = "CONTACT_ID";

	/**
	 * Returns one Calendar.DAY_OF_WEEK value per day of the month, starting at the weekday of the
	 * 1st and wrapping from SATURDAY (7) back to SUNDAY (1). For example, a 30-day month whose 1st
	 * is a FRIDAY (6) yields 6, 7, 1, 2, and so on, for 30 entries.
	 */
	public static int[] getDaysOrdinals(int year, int month)
			throws ParseException {
		int daysPerMonth = getDaysPerMonth(year, month);
		int[] returnValue = new int[daysPerMonth];
		int calDay = getFirstDayOfMonth(year, month);
		for (int i = 0; i < daysPerMonth; i++) {
			returnValue[i] = calDay;
			calDay++;
			if (calDay > Calendar.SATURDAY) {
				calDay = Calendar.SUNDAY;
			}
		}
		return returnValue;
	}

	/**
	 * Takes the first two characters of each of the seven weekday names at the given DateUtils
	 * length and returns false as soon as a prefix repeats. Otherwise it returns true, meaning
	 * two-character names still tell the days apart.
	 */
	public static boolean dayNamesCanBeCutTo2(int dayNameLength) {
		boolean returnValue = true;

		Map<String, String> days = new HashMap<String, String>();
		for (int i = 1; i <= 7 && returnValue; i++) {
			String dayName = DateUtils.getDayOfWeekString(i,
					dayNameLength);
			// Names of two characters or fewer are used whole as their own prefix.
			if (dayName.length() > 2) {
				dayName = dayName.substring(0, 2);
			}
			boolean contains = days.containsKey(dayName);
			returnValue = !contains;
			days.put(dayName, Integer.toString(i));
		}
		return returnValue;
	}

	/**
	 * Returns the Days of Week as String Array, with the following index
	 * values:
	 * 
	 * 0: Numbers of Days in the month starting with the correct day of the week
	 * (this means day 1 is not always the Carlendar.MONDAY, but example if 1 is
	 * Carlendar.THURSDAY then 2 will be Carlendar.FRIDAY, etc..
	 * 
	 * 1: Shortnames of the Days in the month.
	 * 
	 * 2: Longnames of the Days in the month.
	 * 
	 * @param year
	 * @param month
	 * @return as described above
	 * @throws ParseException
	 */
	public static String[] getDaysStrings(int year, int month,
			Resources resources) throws ParseException {
		StringBuffer shortBuffer = new StringBuffer();
		StringBuffer longBuffer = new StringBuffer();
		StringBuffer numbersBuffer = new StringBuffer();

		String[] returnValue = new String[DayIndex.values().length];

		// calDay starts at the weekday of the 1st and advances in step with i, so each appended
		// name matches day i + 1.
		int calDay = getFirstDayOfMonth(year, month);
		int daysPerMonth = getDaysPerMonth(year, month);

		for (int i = 0; i < daysPerMonth; i++) {
			// Only Sunday names are wrapped in bold markup.
			if (calDay != Calendar.SUNDAY) {
				shortBuffer.append(DateUtils.getDayOfWeekString(calDay,
						DateUtils.LENGTH_SHORT));
			} else {
				shortBuffer.append("<b>");
				shortBuffer.append(DateUtils.getDayOfWeekString(calDay,
						DateUtils.LENGTH_SHORT));
				shortBuffer.append("</b>");
			}
			shortBuffer.append(" ");

			longBuffer.append(DateUtils.getDayOfWeekString(calDay,
					DateUtils.LENGTH_LONG));
			longBuffer.append(" ");

			numbersBuffer.append(i + 1);
			numbersBuffer.append(" ");

			calDay++;
			if (calDay > Calendar.SATURDAY) {
				calDay = Calendar.SUNDAY;
			}
		}

		// Html.fromHtml parses the markup and toString keeps only its text, so the array holds
		// plain Strings. Every entry ends with a trailing space.
		returnValue[DayIndex.SHORTNAMES.ordinal()] = Html.fromHtml(
				shortBuffer.toString()).toString();
		returnValue[DayIndex.LONGNAMES.ordinal()] = longBuffer.toString();
		returnValue[DayIndex.NUMBERS.ordinal()] = numbersBuffer.toString();

		return returnValue;
	}

	/**
	 * 
	 * @param year
	 * @param month
	 * @return java.util.Calendar.SUNDAY, Calendar.MONDAY, or similar
	 * @throws ParseException
	 */
	public static int getFirstDayOfMonth(int year, int month)
			throws ParseException {
		return getCalendar(year, month, 1).get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * month is 0-based and is turned into the 1-based text that "dd.MM.yyyy" parses. For example,
	 * day 5 and month 2 give "5.3.<year>". The resulting time of day is midnight in the default
	 * time zone, and ParseException reaches the caller.
	 */
	public static Calendar getCalendar(int year, int month, int day)
			throws ParseException {
		Calendar returnValue = Calendar.getInstance();
		String date = Integer.toString(day) + "." + Integer.toString(month + 1)
				+ "." + Integer.toString(year);
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

		returnValue.setTime(sdf.parse(date));
		return returnValue;
	}

	/**
	 * Replaces the formatter's month names when the locale's language starts with "ru". The array
	 * is indexed from 0, in the same order as the months.
	 */
	static final String months_ru[] = { "Январь", "Февраль", "Март", "Апрель",
			"Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь",
			"Декабрь" };

	/**
	 * Formats the 1st of the given 0-based month in the current year with the "MMMM" pattern. If
	 * getCalendar cannot parse the date, it falls back to DateUtils.getMonthString.
	 */
	public static String getMonthName(int month, Locale locale) {
		String monthName;
		SimpleDateFormat format = new SimpleDateFormat("MMMM", locale);
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		int year = cal.get(Calendar.YEAR);
		if (locale.getLanguage().startsWith("ru")) {
			DateFormatSymbols symbols = new DateFormatSymbols(locale);
			symbols.setMonths(months_ru);
			format.setDateFormatSymbols(symbols);
		}

		try {
			Date date = getCalendar(year, month, 1).getTime();
			monthName = format.format(date);

		} catch (ParseException e) {
			Log.e(TAG, "Error getting month name: " + e.getMessage());
			e.printStackTrace();
			monthName = DateUtils.getMonthString(month, DateUtils.LENGTH_LONG);
		}
		return monthName;
	}

	/**
	 * The current-time Calendar built here has no effect on the result, which comes from DateUtils
	 * alone.
	 */
	public static String getDayName(int day, Locale locale, int style) {
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);

		return DateUtils.getDayOfWeekString(day, style);
	}

	/**
	 * getActualMaximum on the 1st of the month accounts for leap years, so February gives 28 or
	 * 29.
	 */
	public static int getDaysPerMonth(int year, int month)
			throws ParseException {
		return getCalendar(year, month, 1)
				.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * start and end span only the newly appended text, so any earlier spans and colors are left
	 * untouched.
	 */
	public static void appendColoredText(TextView mDateView, String text,
			int color) {
		int start = mDateView.getText().length();
		mDateView.append(text);
		int end = mDateView.getText().length();

		// TextView.append switches a non-editable buffer to an editable one, which is why this
		// cast holds.
		Spannable spannableText = (Spannable) mDateView.getText();
		spannableText.setSpan(new ForegroundColorSpan(color), start, end, 0);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static ArrayList<String> queryCalendar(View view) {
		ArrayList<String> returnValue = new ArrayList<String>();

		ContentResolver cr = view.getContext().getContentResolver();
		Uri uri = Calendars.CONTENT_URI;
		String selection = "((" + Calendars.ACCOUNT_NAME + " = ?) AND ("
				+ Calendars.ACCOUNT_TYPE + " = ?))";
		String[] selectionArgs = new String[] { "calendar.user@mail.example",
				"com.google" };
		// Submit the query and get a Cursor object back.
		Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs,
				null);

		while (cur.moveToNext()) {
			// PROJECTION_DISPLAY_NAME_INDEX must stay equal to the position of
			// CALENDAR_DISPLAY_NAME in EVENT_PROJECTION.
			String displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
			returnValue.add(displayName);
			Toast.makeText(view.getContext(), "Calendar " + displayName,
					Toast.LENGTH_SHORT).show();
		}
		cur.close();

		return returnValue;
	}

	/**
	 * Returns Data rows that are contact events of type birthday. The MIME type is bound as an
	 * argument and the type is inlined. readBirthDays closes the cursor.
	 */
	private static Cursor getContactsBirthdays(Context context) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Event.CONTACT_ID,
				ContactsContract.CommonDataKinds.Event.START_DATE,
				ContactsContract.CommonDataKinds.Event.LOOKUP_KEY };
		String where = ContactsContract.CommonDataKinds.Event.MIMETYPE
				+ "= ?" + " AND "
				+ ContactsContract.CommonDataKinds.Event.TYPE + "="
				+ ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
		String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };
		String sortOrder = null;

		Cursor bCur = cr
				.query(ContactsContract.Data.CONTENT_URI,
						projection, where, selectionArgs, sortOrder);
		return bCur;
	}
	
	/**
	 * Matches email rows whose contact name or address starts with inputString, via the appended
	 * "%", sorted by display name. Rows without a display name are excluded.
	 */
	public static Cursor getContactsStartingWith(Context context, String inputString) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] {
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				ContactsContract.CommonDataKinds.Email.ADDRESS,
				ContactsContract.CommonDataKinds.Email.LOOKUP_KEY };
		String where = ContactsContract.CommonDataKinds.Email.MIMETYPE
				+ "=? AND " + ContactsContract.Contacts.DISPLAY_NAME
				+ " IS NOT NULL AND (" + ContactsContract.Contacts.DISPLAY_NAME
				+ " like ? OR " + ContactsContract.CommonDataKinds.Email.ADDRESS
				+ " like ?)";
		String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, inputString+"%", inputString+"%" };
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;

		Cursor aCur = cr
				.query(ContactsContract.Data.CONTENT_URI,
						projection, where, selectionArgs, sortOrder);
		
		return aCur;
	}
	
	/**
	 * A null projection returns every column of the email rows belonging to the contact id.
	 */
	public static Cursor getContact(Context context, String id) {
		ContentResolver cr = context.getContentResolver();

		String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID
				+ " = ?";
		String[] selectionArgs = new String[] { id };
		String sortOrder = null;

		Cursor emails = cr.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				where, selectionArgs, sortOrder);
		return emails;
	}

	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, Bundle>[] readBirthDays(Context context) {
		@SuppressWarnings("unchecked")
		HashMap<Integer, Bundle>[] returnValue = new HashMap[12];

		Cursor bCur = getContactsBirthdays(context);

		if (bCur != null && bCur.getCount() > 0) {
			int bDayIndex = bCur
					.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
			int displayNameIndex = bCur
					.getColumnIndex(ContactsContract.CommonDataKinds.Event.DISPLAY_NAME);
			int contactIdIndex = bCur
					.getColumnIndex(ContactsContract.CommonDataKinds.Event.CONTACT_ID);
			int lookupKeyIndex = bCur
					.getColumnIndex(ContactsContract.CommonDataKinds.Event.LOOKUP_KEY);

			while (bCur.moveToNext()) {
				String bDay = bCur.getString(bDayIndex);

				// Values shorter than five characters cannot hold the trailing month-day part and
				// are skipped.
				if (bDay != null && bDay.length() >= 5) {
					Bundle extras = new Bundle();
					extras.putString(CONTACT_BDAY, bDay);
					extras.putString(LOCKUP_KEY, bCur.getString(lookupKeyIndex));
					extras.putLong(CONTACT_ID, bCur.getLong(contactIdIndex));
					// Keeps the last five characters, so both a full date and a year-less form
					// reduce to "MM-DD". For example, a value ending in "12-31" gives month 11 and
					// day 31.
					bDay = bDay.substring(bDay.length() - 5, bDay.length());

					String contactName = bCur.getString(displayNameIndex);
					extras.putString(CONTACT_NAME, contactName);

					String[] dayMonth = bDay.split("-");

					try {
						int month = Integer.parseInt(dayMonth[0]);
						// January = 0, December = 11
						month = month - 1;

						// A month outside 1..12 skips the contact, and the Bundle built above is
						// discarded.
						if (month < 0 || month > 11) {
							Log.w(TAG,
									"Month retrieved from Contact "
											+ contactName + " is invalid: "
											+ month);
							continue;
						}

						if (returnValue[month] == null) {
							returnValue[month] = new HashMap<Integer, Bundle>();
						}

						int day = Integer.parseInt(dayMonth[1]);

						// If two contacts share a month and day, the later row replaces the
						// earlier one.
						returnValue[month].put(day, extras);
					} catch (NumberFormatException e) {
						Log.e(TAG,
								"Invalid day or month string, exception: "
										+ e.getMessage());
						continue;
					}
				} else {
					Log.w(TAG, "Birthday String not well formed, skipping contact: "
							+ bDay);
				}
			}
		} else {
			Log.w(TAG, "Cursor is null or empty.");
		}
		// The cursor is closed on every path, including when it is empty.
		if (bCur != null)
			bCur.close();

		return returnValue;
	}

	/**
	 * Returns the given color with half transparency.
	 * 
	 * @param color
	 * @param transparent
	 */
	public static int getFaintColor(int color, boolean transparent) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return Color.HSVToColor(0x80, hsv);
	}

	private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;

	@SuppressLint("InlinedApi")
	public static final String[] EVENT_PROJECTION = new String[] {
			Calendars._ID, // 0
			Calendars.ACCOUNT_NAME, // 1
			Calendars.CALENDAR_DISPLAY_NAME, // 2
			Calendars.OWNER_ACCOUNT // 3
	};

	/**
	 * Converts a long value to an int value
	 * 
	 * @param longValue
	 * @return integer value of :longValue
	 * @throws IllegalArgumentException
	 *             if :longValue is longer than an integer
	 */
	public static int safeLongToInt(long longValue)
			throws IllegalArgumentException {
		if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(longValue
					+ " cannot be cast to int without changing its value.");
		}
		return (int) longValue;
	}

	/**
	 * Returns true when at least one activity matches the intent. MATCH_DEFAULT_ONLY counts only
	 * activities that accept CATEGORY_DEFAULT, the ones an implicit startActivity can reach.
	 */
	public static boolean isAvailable(Context ctx, Intent intent) {
		boolean returnValue;
		 final PackageManager mgr = ctx.getPackageManager();
		    List<ResolveInfo> list =
		            mgr.queryIntentActivities(intent, 
		                     PackageManager.MATCH_DEFAULT_ONLY);
		    returnValue = list.size() > 0;
		return returnValue;
	}

	/**
	 * Returns the display name from the first row for the URI. It returns null when there is no
	 * cursor, no row, or a SQLiteException. SecurityException from the provider is not caught.
	 */
	public static String getAttachmentName(Context context, Uri uri) throws SecurityException {
		String returnValue = null;
		
		String[] projection = {MediaStore.Files.FileColumns.DISPLAY_NAME};
		try {
			Cursor cursor = context.getContentResolver().query(uri,
					projection, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					returnValue = cursor.getString(cursor
						.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
				cursor.close();
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "Error reading attachment name from URI " + uri + "!");
		}
				
		return returnValue;
	}
	

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static ArrayList<CalendarInfo> getDeviceCalendars(Context context) {
		ArrayList<CalendarInfo> returnValue = new ArrayList<CalendarInfo>();

		String[] proj = new String[] {
				Calendars._ID,
				Calendars.NAME,
				Calendars.ACCOUNT_NAME,
				Calendars.ACCOUNT_TYPE,
				Calendars.CALENDAR_COLOR};

		Cursor calCursor = context.getContentResolver().query(
				Calendars.CONTENT_URI,

				proj,

				Calendars.VISIBLE + " = 1", null,
				Calendars._ID + " ASC");

		// moveToFirst is required before the do-while, which reads a row before it advances.
		if(calCursor != null && calCursor.getCount() > 0 && calCursor.moveToFirst()) {
			do {
				CalendarInfo calendarInfo = new CalendarInfo(calCursor.getLong(0),
						calCursor.getString(1), calCursor.getString(2),
						calCursor.getString(3), calCursor.getInt(4));
				// A calendar without a NAME takes its account name, so the list never has a null
				// name here.
				if(calendarInfo.getName() == null) {
					calendarInfo.setName(calendarInfo.getAccountName());
				}
				returnValue.add(calendarInfo);
			} while(calCursor.moveToNext());
		}
		if(calCursor != null)
			calCursor.close();
		
		return returnValue;
	}

	@SuppressLint({ "SimpleDateFormat", "UseSparseArrays" })
	public static HashMap<Integer, EventInterface> getEvents(Context context,
			long calendarId, int year, int month) {
		HashMap<Integer, EventInterface> returnValue = null;

		try {
			returnValue = new HashMap<Integer, EventInterface>();
			// Cal and DB variable declarations
			Calendar cal = Calendar.getInstance();
			Uri EVENTS_URI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? Uri
					.parse("content://com.android.calendar/events") : Uri
					.parse("content://calendar/events"));
			ContentResolver cr = context.getContentResolver();

			// get dtstart and dtend epoch from date selections

			String[] proj = new String[] { "_id", "title",
					"rrule", "dtstart", "dtend", "eventLocation" };

			// calculate start of month (1st of this month)
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
			// Parsed as "MM/dd/yy", so month is used directly as the calendar month. For example,
			// month 2 gives February 1st at 00:00.
			cal.setTime(sdf.parse(Integer.toString(month) + "/01/"
					+ Integer.toString(year)));
			long startOfMonth = cal.getTimeInMillis();

			// calculate end of month (last day of this month)

			sdf = new SimpleDateFormat("MM/dd/yy hh:mm:ss");
			// getDaysPerMonth takes January as 0, hence month - 1. The end time is 23:59:59 on the
			// last day.
			String stringEndDate = Integer.toString(month) + "/"
					+ getDaysPerMonth(year, month - 1) + "/" + Integer.toString(year)
					+ " 23:59:59";

			cal.setTime(sdf.parse(stringEndDate));

			long endOfMonth = cal.getTimeInMillis();

			// Both bounds are strict, so an event must start after the start of the month and end
			// before the last second.
			String selection = "(calendar_id = ? and dtstart>" + startOfMonth + " and dtend<" + endOfMonth
					+ ")";
			Cursor cursor = cr.query(EVENTS_URI, proj, selection, new String[] { Long.toString(calendarId) },
					"dtstart ASC");

			if (cursor.moveToFirst()) {

				do {
					Event event = new Event(cursor.getLong(0),
							cursor.getLong(3), cursor.getLong(4),
							cursor.getString(2), cursor.getString(1));

					// With the rows sorted by dtstart ascending, several events on the same day
					// leave the latest start in the map.
					cal.setTimeInMillis(event.getDtStart());
					int currentDay = cal.get(Calendar.DATE);

					returnValue.put(currentDay, event);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Error retrieving events: " + e.getMessage());
			e.printStackTrace();
		}

		return returnValue;
	}

	@SuppressLint({ "NewApi", "UseSparseArrays", "SimpleDateFormat" })
	public static SparseArray<EventInterface> getEventsAPI14(Context context,
			String[] calendarIds, int year, int month) throws ParseException {
		SparseArray<EventInterface> array = new SparseArray<EventInterface>();
		
		if(calendarIds == null || calendarIds.length == 0) {
			return array;
		}
		
		ContentResolver cr = context.getContentResolver();
		
		//selection: events of any of the given calendars
		StringBuffer selection = new StringBuffer();
		selection.append("(");
		for(int i = 0; i < calendarIds.length; i++) {
			selection.append(Instances.CALENDAR_ID + " " + " = ? ");
			if(i < calendarIds.length-1) {
				selection.append(" OR ");
			}
		}
		selection.append(")");

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
		//month is expected to start with January = 1
		Date firstDate = sdf.parse(Integer.toString(month) + "/01/"
					+ Integer.toString(year));
		
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(firstDate);
		long startOfMonth = startCal.getTimeInMillis();
		
		sdf = new SimpleDateFormat("MM/dd/yy hh:mm:ss");
		//getDaysPerMonth expects January = 0
		String stringEndDate = Integer.toString(month) + "/"
					+ getDaysPerMonth(year, month - 1) + "/" + Integer.toString(year)
					+ " 23:59:59";
		
		Calendar endCal = Calendar.getInstance();
		endCal.setTime(sdf.parse(stringEndDate));
		long endOfMonth = endCal.getTimeInMillis();
		
		//return only events where my select status isn't Declined 
		selection.append(" AND " + Instances.SELF_ATTENDEE_STATUS + " != " + Attendees.ATTENDEE_STATUS_DECLINED);
		// The placeholder count must match calendarIds.length, since the ids are passed as the
		// selection arguments.
		array = EventAPI14.getEventsForQuery(selection.toString(), calendarIds, Instances.BEGIN + " ASC", cr, startOfMonth, endOfMonth);
		
		return array;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static Event getEvent(Context context, long eventId) {
		Event returnValue = null;
		
		String[] proj = new String[] { 
				Events._ID, // 0
				Events.DTSTART, // 1
				Events.DTEND, // 2
				Events.RRULE, // 3
				Events.TITLE };

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Events.CONTENT_URI, proj, Events._ID + " = ? ", new String[]{Long.toString(eventId)}, null);
		if(cursor.moveToFirst()) {
			returnValue = new Event(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3),
				cursor.getString(4));

		}
		cursor.close();
		return returnValue;
	}
	
	public static int getStyleColorValue(Context context, int resource) {
		int[] attrs = new int[] { resource};
		TypedValue typedValue = new TypedValue();
		// A new TypedValue's data is 0, so no extra style is given and the attribute resolves
		// against the context's theme.
		TypedArray a = context.obtainStyledAttributes(typedValue.data, attrs);
		// White is the fallback when the attribute cannot be resolved to a color. recycle comes
		// after reading, because the TypedArray must not be used once it is recycled.
		int returnValue = a.getColor(0, Color.WHITE);
		a.recycle();
		return returnValue;
	}
	
	public static int getStyleAttributeResourceId(Context context, int resource) {
		int[] attrs = new int[] { resource};
		TypedValue typedValue = new TypedValue();
		TypedArray a = context.obtainStyledAttributes(typedValue.data, attrs);
		// -1 is returned when the attribute holds no resource id.
		int returnValue = a.getResourceId(0, -1);
		a.recycle();
		return returnValue;
	}
	
	/**
	 * Saves the URL's content into a "PictureCalendar/downloads" folder under the public Pictures
	 * directory, creating it when missing. The file name is guessed from the URL.
	 */
	public void downloadFile(Activity activity, String fileUrl) {
		String target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/PictureCalendar/downloads";
		
		File downloadDir = new File(target);
		if(!downloadDir.exists()) {
			downloadDir.mkdirs();
		}
		
		DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(fileUrl);
		
		DownloadManager.Request request = new DownloadManager.Request(uri);

		// The download may use Wi-Fi or mobile data but not roaming, and it is titled with the
		// activity's title.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
		        .setAllowedOverRoaming(false)
		        .setTitle(activity.getTitle())
				.setDescription("Something useful. No, really.")
		        .setDestinationUri(Uri.fromFile(new File(downloadDir, URLUtil.guessFileName(fileUrl, null, null))));

		downloadManager.enqueue(request);	
	}
}
