/*
 * Tests SettingsPreferenceFragment, either as the third page of AppWidgetConfigure_'s view pager
 * or added alone by open() for one preference XML. Its dialog preferences are opened through
 * click(). The checks read what lands in the app's default shared preferences and in the
 * preference summaries. Calendars answers the device calendar query for the calendar-choice test,
 * which registers it before opening the screen.
 */
package de.quanolin.android.picturecalendar.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.Collections;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.quanolin.android.picturecalendar.AppWidgetConfigure_;
import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.HostProvider;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	/** A device calendar provider with two calendars, the second without a name. */
	public static class Calendars extends HostProvider {
		/**
		 * Ignores the query's filter and order and fills the requested columns in order, so each
		 * five-value row must match the projection; MatrixCursor rejects a row of any other
		 * length.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { 3L, "Family", "me@example.com", "com.google", 0 });
			// The nameless second calendar; the choice list must show it by the value in its third
			// column instead.
			cursor.addRow(new Object[] { 7L, null, "work@example.com", "com.google", 0 });
			return cursor;
		}
	}

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private SettingsPreferenceFragment settings;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Built with no starting intent; idling runs what creating the activity posted.
	 */
	private static AppWidgetConfigure_ start() {
		AppWidgetConfigure_ activity = Robolectric.buildActivity(AppWidgetConfigure_.class).setup().get();
		idle();
		return activity;
	}

	/** The settings fragment as the pager creates it, for the given preference file. */
	private void open(int xml) {
		settings = SettingsPreferenceFragment.newInstance(xml);
		// commitNow adds the fragment at once, so settings is ready to use when open returns.
		start().getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
	}

	private AlertDialog click(String key) {
		DialogPreference preference = (DialogPreference) settings.findPreference(key);
		// performClick with the screen opens the preference's dialog, and idling lets it show
		// before it is returned.
		preference.performClick(settings.getPreferenceScreen());
		idle();
		return (AlertDialog) preference.getDialog();
	}

	@Test
	public void theSettingsTabStoresTheWidgetsDefaultsItsSummariesFollowTheValuesAndAnalyticsCanBeOff() throws Exception {
		AppWidgetConfigure_ activity = start();
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
		idle();
		// Page 2, selected above, is the settings tab; this loop picks its fragment out of all the
		// activity's fragments.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SettingsPreferenceFragment) settings = (SettingsPreferenceFragment) fragment;
		}

		// Starting the activity alone has written these defaults, before any setting is touched.
		assertEquals("4", prefs.getString("pref_binding_design", null));
		assertEquals("1", prefs.getString("prefsShowEvents", null));
		assertEquals("-1", prefs.getString("prefsFirstWeekday", null));
		assertEquals(2, new JSONObject(prefs.getString("prefCalendarPictureDesign", null)).getInt("roundedCorner"));
		assertEquals(activity.getResources().getColor(R.color.BIRTHDAY_LIGHT), prefs.getInt("prefsEventMarkerColor", 0));
		assertEquals(Color.BLACK, prefs.getInt("prefsBackgroundColor", 0));
		assertTrue(prefs.getBoolean("pref_enable_day_frames", false) && prefs.getBoolean("pref_enable_analytics", false));
		assertFalse(prefs.getBoolean("pref_enable_birthdays", true) || prefs.contains("pref_selected_font"));
		// The pager's settings page offers no calendar choice.
		assertNull(settings.findPreference("prefsCalendarIds"));
		assertEquals("No binding", settings.findPreference("pref_binding_design").getSummary());

		prefs.edit().putString("pref_binding_design", "2").commit(); // as an imported calendar package writes it
		// The summary is read straight after the commit with no idling, so it must follow a value
		// written from outside the screen.
		assertEquals("Dark spiral binding", settings.findPreference("pref_binding_design").getSummary());

		// Clicking the analytics preference turns it off from its default of on.
		settings.findPreference("pref_enable_analytics").performClick(settings.getPreferenceScreen());
		assertFalse(prefs.getBoolean("pref_enable_analytics", true));
	}

	@Test
	public void anImageListShowsItsImagesAndStoresTheChosenValue() {
		open(R.xml.settings);
		AlertDialog dialog = click("prefsShowEvents");
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		// Row 0 is checked because it matches the default 1; in this list row 4 stores 5, as the
		// click below shows.
		View first = list.getAdapter().getView(0, null, list);
		assertTrue(((CheckedTextView) first.findViewById(R.id.ctLayoutListItem)).isChecked());

		// the checked first row, recycled for another entry as the list scrolls
		View heart = list.getAdapter().getView(4, first, list);
		// Passing the first row back in as convertView checks that the adapter resets the check
		// mark and image, not only the text.
		assertEquals("Heart", ((CheckedTextView) heart.findViewById(R.id.ctLayoutListItem)).getText().toString());
		assertFalse(((CheckedTextView) heart.findViewById(R.id.ctLayoutListItem)).isChecked());
		ImageView image = (ImageView) heart.findViewById(R.id.ivLayoutListItem);
		assertEquals(R.drawable.ic_heart_light, shadowOf(image.getDrawable()).getCreatedFromResId());

		// Choosing a row stores its value and closes the dialog without any OK button.
		list.performItemClick(heart, 4, 4);
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("5", prefs.getString("prefsShowEvents", null));
		assertEquals("Heart", settings.findPreference("prefsShowEvents").getSummary());
	}

	@Test
	public void thePictureFrameStoresOvalCornerAndWidthAsJson() throws Exception {
		open(R.xml.settings);
		AlertDialog dialog = click("prefCalendarPictureDesign");
		SeekBar corner = (SeekBar) dialog.findViewById(R.id.sbRoundedCorner);
		// The slider starts at 2, matching the default roundedCorner of 2.
		assertEquals(2, corner.getProgress());

		((SwitchCompat) dialog.findViewById(R.id.swFrameOval)).setChecked(true);
		corner.setProgress(10);
		((SeekBar) dialog.findViewById(R.id.sbFrameWidth)).setProgress(4);
		// The positive button writes the three values as one JSON string.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		JSONObject design = new JSONObject(prefs.getString("prefCalendarPictureDesign", null));
		assertTrue(design.getBoolean("oval"));
		assertEquals(10, design.getInt("roundedCorner"));
		assertEquals(4, design.getInt("frameWidth"));
	}

	@Test
	public void theCalendarChoiceListsTheDeviceCalendarsAndStoresTheirIds() {
		// Registered before open(), since the entries are checked right after it with no idling.
		Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
		open(R.xml.settings);
		MultiSelectListPreference calendars = (MultiSelectListPreference) settings.findPreference("prefsCalendarIds");
		assertArrayEquals(new CharSequence[] { "Family", "work@example.com" }, calendars.getEntries());

		AlertDialog dialog = click("prefsCalendarIds");
		// Row 1 is the calendar with id 7; the stored set holds the id as text, and the summary
		// lists each chosen calendar on a line starting with a dash.
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Collections.singleton("7"), prefs.getStringSet("prefsCalendarIds", null));
		assertEquals("- work@example.com\n", calendars.getSummary().toString());
	}

	@Test
	public void theFontListStartsWithTheSystemDefaultWhichClearsTheStoredFont() {
		// A previously stored font, so that choosing the system default has something to remove.
		prefs.edit().putString("pref_selected_font", "fonts/Gone.ttf").commit();
		open(R.xml.settings_no_calendar_read);
		AlertDialog dialog = click("pref_selected_font");
		ListView list = dialog.getListView();
		// Position 0 is the system default entry; choosing it removes the key instead of storing a
		// value.
		assertEquals("System default", list.getAdapter().getItem(0));

		list.performItemClick(null, 0, 0);
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(prefs.contains("pref_selected_font"));
	}
}
