/*
 * Runs the widgets through their providers and UpdateWidgetService the way a home screen would,
 * then checks the views the widget manager received. saveCalendar stores twelve pictures and
 * captions through the content provider; bind registers a widget id with a provider class and a
 * minimum size; update sends an update broadcast for one id, runs the services started as a result
 * and returns that widget's view; tap clicks a view in the current widget and does the same.
 * Pictures are compared by bitmap width and texts by comparison with getFontBitmap. Month, year
 * and overlay state are read from the display preferences keyed by widget id.
 */
package de.quanolin.android.picturecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import de.quanolin.android.picturecalendar.dbo.PicCalContentProvider;
import de.quanolin.android.picturecalendarlib.R;
import de.quanolin.android.picturecalendarlib.WidgetState;
import de.quanolin.android.picturecalendarlib.entity.EventAPI14Test;
import de.quanolin.android.picturecalendarlib.util.PictureCalDateUtils;
import de.quanolin.android.picturecalendarlib.util.PictureUtils;

/**
 * The widgets as a home screen runs them: bound to their providers, updated, drawn by the service from the saved
 * calendar, and their buttons tapped. Robolectric's legacy graphics keep a bitmap's size but not its pixels: a
 * picture is told by its size, a text by the size of its bitmap (a text is as wide as it has characters).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateWidgetServiceTest {

	/**
	 * Both fields are set in setUp for every test.
	 */
	private Application context;
	private AppWidgetManager manager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(context);
	}

	/** Saves the calendar as the editor does: month i has a picture (20 + i) pixels wide, captioned "Caption i". */
	private void saveCalendar(int width) throws IOException {
		// Index i of the paths and captions is month i, counted from 0 as Calendar counts months.
		WidgetState state = new WidgetState();
		for (int i = 0; i < 12; i++) {
			// The width is part of the file name, so a second save at another width writes new
			// files instead of overwriting the first set.
			File picture = new File(context.getFilesDir(), width + "_" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(picture)) {
				// The picture for month 11 saved at width 20 is 31 pixels wide; this is how a test
				// tells which month is drawn.
				Bitmap.createBitmap(width + i, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			state.getMainPicturesPaths()[i] = picture.getPath();
			state.getMainPictureCaptions()[i] = "Caption " + i;
		}
		new PicCalContentProvider().saveConfig(context.getContentResolver(), 1, state);
	}

	private void bind(int id, Class<?> provider, int minWidth, int minHeight) {
		// Only the provider and the minimum size are set; the providers choose a layout from
		// these.
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(context, provider);
		info.minWidth = minWidth;
		info.minHeight = minHeight;
		shadowOf(manager).addBoundWidget(id, info);
	}

	/** Runs the services the widgets and their buttons started. */
	private void runStartedServices() {
		Intent started;
		// Each popped intent gets a fresh service that is created and started. Services queued
		// while one runs are picked up by the same loop until none are left.
		while ((started = shadowOf(context).getNextStartedService()) != null) {
			Robolectric.buildService(UpdateWidgetService.class, started).create().startCommand(0, 1);
		}
	}

	private View update(WidgetProvider provider, int id) {
		// The provider receives exactly one id, so only that widget is updated.
		provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		runStartedServices();
		// This is the view the provider or service last pushed to the manager for that id.
		return shadowOf(manager).getViewFor(id);
	}

	private View tap(int id, int button) {
		// The click fires the pending intent the widget set on that view; the services it starts
		// redraw the widget.
		shadowOf(manager).getViewFor(id).findViewById(button).performClick();
		runStartedServices();
		return shadowOf(manager).getViewFor(id);
	}

	private static Bitmap bitmap(View widget, int id) {
		// This assumes the image view holds a BitmapDrawable; anything else throws a
		// ClassCastException.
		return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
	}

	private void assertDrawn(String text, View widget, int id) {
		// The expected text is also the assertion message, so a failure names the missing text.
		assertTrue(text, PictureUtils.getFontBitmap(context, text, 0, 12f, false, null, true).sameAs(bitmap(widget, id)));
	}

	private static int visibility(View widget, int id) {
		return widget.findViewById(id).getVisibility();
	}

	private SharedPreferences displayed() {
		// The file name matches the one startDrive writes to. Here it holds the displayed month
		// and year under keys ending in the widget id.
		return context.getSharedPreferences("PictureCalenderWidgetPrefs", 0);
	}

	@Test
	public void eachWidgetSizeDrawsTheSavedMonthWithItsPictureCaptionAndName() throws Exception {
		saveCalendar(20);
		// The month is 0-based, so month index 4 expects a picture 24 pixels wide.
		Calendar today = Calendar.getInstance();
		int month = today.get(Calendar.MONTH);
		WidgetProvider[] providers = { new WidgetProvider(), new WidgetProviderSize1(), new WidgetProviderSize2(),
				new WidgetProviderSize3(), new WidgetProviderSize4(), new WidgetProviderSize5() };
		// the sizes of res/xml/widget_provider*.xml, and the layout each gets
		int[][] sizes = { { 250, 250, R.layout.widget_layout_square }, { 110, 110, R.layout.widget_layout_square },
				{ 180, 180, R.layout.widget_layout_square }, { 250, 110, R.layout.widget_layout_wide },
				{ 110, 250, R.layout.widget_layout_tall }, { 320, 180, R.layout.widget_layout_wide } };
		for (int i = 0; i < providers.length; i++) {
			// Ids run from 1 to 6, one per provider class.
			bind(i + 1, providers[i].getClass(), sizes[i][0], sizes[i][1]);
			View widget = update(providers[i], i + 1);

			// The chosen layout id is read from the tag of the widget frame.
			assertEquals(sizes[i][2], widget.getTag(android.R.id.widget_frame));
			assertEquals(20 + month, bitmap(widget, R.id.ivMainPic).getWidth());
			assertDrawn("Caption " + month, widget, R.id.ivCaption);
			assertDrawn(PictureCalDateUtils.getMonthName(month, Locale.getDefault()) + " " + today.get(Calendar.YEAR), widget, R.id.ivMonth);
		}
	}

	@Test
	public void nextAndPreviousMonthCrossTheYearAndCurrentDateGoesBackToToday() throws Exception {
		saveCalendar(20);
		bind(5, WidgetProviderSize2.class, 180, 180);
		// These keys end in 5, so they apply to this widget only. The display is set to the last
		// month of a year before the first update.
		displayed().edit().putInt("PREFS_DISPLAYMONTH_5", Calendar.DECEMBER).putInt("PREFS_DISPLAYYEAR_5", 2030).commit();
		update(new WidgetProviderSize2(), 5);

		View widget = tap(5, R.id.ivOverlayNextMonth);
		// Stepping forward from month 11 moves the year up and the month to 0, so the picture is
		// 20 + 0 = 20 pixels wide.
		assertEquals(2031, displayed().getInt("PREFS_DISPLAYYEAR_5", 0));
		assertDrawn("January 2031", widget, R.id.ivMonth);
		assertEquals(20, bitmap(widget, R.id.ivMainPic).getWidth());

		widget = tap(5, R.id.ivOverlayPreviousMonth);
		assertEquals(2030, displayed().getInt("PREFS_DISPLAYYEAR_5", 0));
		assertDrawn("December 2030", widget, R.id.ivMonth);
		// Stepping back returns to month 11: 20 + 11 = 31.
		assertEquals(31, bitmap(widget, R.id.ivMainPic).getWidth());

		tap(5, R.id.ivOverlayCurrentDate);
		// The current-date button writes today's month and year back into the display keys.
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), displayed().getInt("PREFS_DISPLAYMONTH_5", -1));
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), displayed().getInt("PREFS_DISPLAYYEAR_5", 0));
	}

	@Test
	public void hidingTheOverlayHidesItsHintForGood() throws Exception {
		saveCalendar(20);
		bind(3, WidgetProviderSize4.class, 110, 250);
		View widget = update(new WidgetProviderSize4(), 3);
		// The overlay and its hint start out visible.
		assertEquals(View.VISIBLE, visibility(widget, R.id.inc_widgetOverlay));
		assertEquals(View.VISIBLE, visibility(widget, R.id.tvWidgetOverlayMessage));

		// Tapping the overlay hides it.
		widget = tap(3, R.id.lyt_widgetOverlay);
		assertEquals(View.GONE, visibility(widget, R.id.inc_widgetOverlay));

		// Tapping the picture brings the overlay back, but its hint stays gone.
		widget = tap(3, R.id.lyt_frameAndPic);
		assertEquals(View.VISIBLE, visibility(widget, R.id.inc_widgetOverlay));
		assertEquals(View.GONE, visibility(widget, R.id.tvWidgetOverlayMessage));
	}

	@Test
	public void theSettingsButtonOpensTheConfigurationOfThatWidget() throws Exception {
		saveCalendar(20);
		bind(8, WidgetProvider.class, 250, 250);
		update(new WidgetProvider(), 8).findViewById(R.id.ivOverlaySettings).performClick();

		Intent opened = shadowOf(context).getNextStartedActivity();
		// The intent names the configuration activity, the configure action and this widget's id.
		assertEquals("de.quanolin.android.picturecalendar.AppWidgetConfigure_", opened.getComponent().getClassName());
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, opened.getAction());
		assertEquals(8, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void theLayoutSettingOverridesTheWidgetsShape() throws Exception {
		saveCalendar(20);
		bind(4, WidgetProviderSize3.class, 250, 110);
		// Settings 1 to 4 give wide, tall, square and wide. The last matches the shape this 250 ×
		// 110 widget gets in the first test.
		String[] settings = { "1", "2", "3", "4" };
		int[] layouts = { R.layout.widget_layout_wide, R.layout.widget_layout_tall, R.layout.widget_layout_square,
				R.layout.widget_layout_wide };
		for (int i = 0; i < settings.length; i++) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefs_widget_layouts", settings[i]).commit();
			assertEquals(layouts[i], update(new WidgetProviderSize3(), 4).getTag(android.R.id.widget_frame));
		}
	}

	@Test
	public void aMissingPictureIsDrawnAsMissingWithItsCaption() throws Exception {
		// as on a device, a file that cannot be read gives no bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		WidgetState state = new WidgetState();
		// All twelve months point at a file that was never written.
		Arrays.fill(state.getMainPicturesPaths(), new File(context.getFilesDir(), "deleted.jpg").getPath());
		new PicCalContentProvider().saveConfig(context.getContentResolver(), 1, state);
		bind(6, WidgetProviderSize1.class, 110, 110);
		View widget = update(new WidgetProviderSize1(), 6);

		assertDrawn(context.getString(R.string.errorPictureMissing), widget, R.id.ivCaption);
		// res/drawable/missing_picture.png is 64 pixels wide
		assertEquals(64, bitmap(widget, R.id.ivMainPic).getWidth());
	}

	/** The contacts' birthdays, as the contacts provider would hand them out. */
	public static class BirthdaysProvider extends HostProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor takes the projection the caller asked for. The row has four values, so a
			// projection of any other length makes addRow throw.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "Ada", 5L, "1990-03-12", "ada" });
			return cursor;
		}
	}

	@Test
	public void theDayGridMarksTheEventsOfTheChosenCalendarsAndTheBirthdays() throws Exception {
		// events on 3 and 20 March 2024
		Robolectric.setupContentProvider(EventAPI14Test.InstancesProvider.class, CalendarContract.AUTHORITY);
		// The birthdays are served under the contacts authority, as the code under test queries
		// them there.
		Robolectric.setupContentProvider(BirthdaysProvider.class, ContactsContract.AUTHORITY);
		saveCalendar(20);
		// Events are limited to calendar id 4, and birthdays are turned on.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefsShowEvents", "3")
				.putStringSet("prefsCalendarIds", Collections.singleton("4")).putBoolean("pref_enable_birthdays", true).commit();
		// The keys end in 2, so only the widget bound as id 2 shows this month.
		displayed().edit().putInt("PREFS_DISPLAYMONTH_2", Calendar.MARCH).putInt("PREFS_DISPLAYYEAR_2", 2024).commit();
		bind(2, WidgetProviderSize3.class, 250, 110);
		// The shadow bitmap's description records what was drawn onto it, including the names of
		// the drawables used.
		String grid = shadowOf(bitmap(update(new WidgetProviderSize3(), 2), R.id.iv_Days)).getDescription();

		// Split parts minus one counts the occurrences: "a X b X c" splits into 3 parts, giving 2.
		// Here that is two event marks and one birthday mark.
		assertEquals(2, grid.split("drawable/ic_rect").length - 1);
		assertEquals(1, grid.split("drawable/oval").length - 1);
	}

	@Test
	public void theRestartBroadcastAndTheServiceRedrawEveryWidget() throws Exception {
		int month = Calendar.getInstance().get(Calendar.MONTH);
		bind(1, WidgetProviderSize1.class, 110, 110);
		bind(2, WidgetProviderSize4.class, 110, 250);
		saveCalendar(20);
		// The broadcast is delivered when the main looper idles; the services it starts then draw
		// both widgets.
		context.sendBroadcast(new Intent("de.quanolin.android.picturecalendar.ACTION_RESTART_SERVICE").setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
		assertEquals(20 + month, bitmap(shadowOf(manager).getViewFor(1), R.id.ivMainPic).getWidth());
		assertEquals(20 + month, bitmap(shadowOf(manager).getViewFor(2), R.id.ivMainPic).getWidth());

		// as the editor restarts the service after saving
		saveCalendar(40);
		// Starting the service directly, without an update broadcast, redraws both widgets from
		// the new save: 40 + month pixels.
		context.startService(new Intent(context, UpdateWidgetService.class));
		runStartedServices();
		assertEquals(40 + month, bitmap(shadowOf(manager).getViewFor(1), R.id.ivMainPic).getWidth());
		assertEquals(40 + month, bitmap(shadowOf(manager).getViewFor(2), R.id.ivMainPic).getWidth());
	}

	@Test
	public void aDestroyedServiceEndsItsWorkerThread() throws Exception {
		ServiceController<UpdateWidgetService> service = Robolectric.buildService(UpdateWidgetService.class).create().startCommand(0, 1);
		// The field holds the looper of the service's worker thread, read by reflection.
		Thread worker = ReflectionHelpers.<Looper>getField(service.get(), "mServiceLooper").getThread();
		service.destroy();
		// The join is capped at 5 seconds, so a thread that keeps running fails the test instead
		// of hanging it.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}
}
