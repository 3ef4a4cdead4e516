/*
 * Drives the configuration activity through Robolectric to check its start, its menu and back
 * handling, and its purchases. Each test first writes the flags that the activity reads during
 * setup, such as first start, last tab and rate counter. It then starts the activity with an
 * intent through start(). settle() pumps the main looper so that dialogs, menus and started
 * activities can be checked. The billing service that setUp returns feeds purchase results back
 * through onActivityResult, and menuOf and click wrap the shadow menu and dialog buttons.
 */
package de.quanolin.android.picturecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.android.vending.billing.StandInBillingService;
import com.tundem.aboutlibraries.ui.LibsActivity;

import de.quanolin.android.picturecalendar.dbo.PicCalContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 3: the start, the menu and back, the purchases; through AppWidgetConfigure_ as the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetConfigureTest {
	/**
	 * Its buy result code and data are what purchasesEndUnpaidAndSaySo hands back to the activity
	 * as the outcome of each purchase flow.
	 */
	private StandInBillingService store;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		store = Start.Host.setUp("calendar.user@example.com");
		// The same preferences file the activity reads; tests write into it before start() because
		// the flags are read while the activity is set up.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE);
	}

	static AppWidgetConfigure_ start(Intent intent) {
		// Setting the class lets any action (launcher, view, widget configure) reach the activity
		// while keeping the intent's action and extras.
		intent.setClass(RuntimeEnvironment.getApplication(), AppWidgetConfigure_.class);
		// setup() runs create, start, post-create, resume and visible, so dialogs opened on start
		// already exist before settle().
		AppWidgetConfigure_ activity = Robolectric.buildActivity(AppWidgetConfigure_.class, intent).setup().get();
		settle();
		return activity;
	}

	/** Lets the main looper and the billing helper's background thread finish their work. */
	static void settle() {
		// Twenty rounds of idle plus a 10 ms sleep give the background thread about 200 ms of wall
		// time, and each idle runs whatever it has posted to the main looper since.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see the interruption.
				Thread.currentThread().interrupt();
			}
		}
	}

	static Menu menuOf(Activity activity) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Called explicitly so item visibility reflects the current purchase state, not the state
		// when the menu was first built.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Button handlers may post further dialogs or start activities, which only appear after
		// the looper runs.
		settle();
	}

	@Test
	public void firstStartShowsTheTabsTheCoachDialogTheAdsAndAsksForStorage() {
		// No flags are written here, so the activity treats this as its first start.
		AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

		assertEquals("Picture Calendar", activity.getSupportActionBar().getTitle());
		assertEquals(3, activity.viewPager.getAdapter().getCount());
		assertEquals("Library", activity.viewPager.getAdapter().getPageTitle(0));
		assertEquals("Settings", activity.viewPager.getAdapter().getPageTitle(2));
		// Index 1 is the middle of the three tabs, between Library and Settings.
		assertEquals(1, activity.viewPager.getCurrentItem());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnCoachCurrentCalDismiss));
		assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		// the inventory is unpaid: the ads show and both purchases are offered
		assertEquals(View.VISIBLE, activity.adContainer.getVisibility());
		assertTrue(menuOf(activity).findItem(R.id.menu_purchase_adfree).isVisible());
		assertTrue(menuOf(activity).findItem(R.id.menu_purchase_hdexport).isVisible());
	}

	@Test
	public void laterStartsRestoreTheLastTabAndTheFifthAsksForARating() {
		// With the counter at 4 this start is the fifth, and fragment 2 is the Settings tab.
		prefs.edit().putBoolean("PREFS_SUBSEQUENT_START", true).putInt("PREFS_LAST_ACTIVE_FRAGMENT", 2).putInt("PREFS_RATE_COUNT", 4).apply();

		AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_MAIN));

		assertEquals(2, activity.viewPager.getCurrentItem());
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Picture Calendar", shadowOf(rate).getTitle().toString());
		click(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=de.quanolin.android.picturecalendar", shadowOf(activity).getNextStartedActivity().getDataString());
		// Accepting the rating writes 1000 into the counter.
		assertEquals(1000, prefs.getInt("PREFS_RATE_COUNT", 0));
	}

	@Test
	public void theStoragePermissionLeadsToTheCalendarPermissionAndItsSettings() {
		prefs.edit().putBoolean("PREFS_SUBSEQUENT_START", true).apply();
		AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_MAIN));
		assertNull(activity.settingsFragment.findPreference("prefsCalendarIds"));

		// 1236 is the request code passed for the storage request; granting it makes the activity
		// ask for calendar access next.
		activity.onRequestPermissionsResult(1236, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Denying calendar access with code 1234 must leave the activity running.
		activity.onRequestPermissionsResult(1234, new String[] { Manifest.permission.READ_CALENDAR },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(activity.isFinishing());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
		// Only a new start with calendar access granted adds the calendar ids preference to the
		// settings.
		assertNotNull(start(new Intent(Intent.ACTION_MAIN)).settingsFragment.findPreference("prefsCalendarIds"));
	}

	@Test
	public void theMenuShowsHelpAboutLicencesAndRates() {
		prefs.edit().putBoolean("PREFS_SUBSEQUENT_START", true).apply();
		AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_MAIN));

		shadowOf(activity).clickMenuItem(R.id.menu_help);
		settle();
		assertEquals("Help (V 1.0)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		settle();
		assertEquals("About Picture Calendar (V 1.0)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.menu_licenses);
		Intent licences = shadowOf(activity).getNextStartedActivity();
		assertEquals(LibsActivity.class.getName(), licences.getComponent().getClassName());
		// The licences screen receives seven library identifiers in its extra.
		assertEquals(7, licences.getStringArrayExtra("ABOUT_LIBRARIES_LIBS").length);
		shadowOf(activity).clickMenuItem(R.id.menu_rate);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void backAsksToQuitOrToSaveAndQuit() {
		// PREFS_WIDGET_ACTIVE false is what leads to the "No widget" dialog after saving.
		prefs.edit().putBoolean("PREFS_SUBSEQUENT_START", true).putBoolean("PREFS_WIDGET_ACTIVE", false).apply();
		AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_MAIN));
		// Changes only the in-memory state; it reaches the store only if the quit dialog saves.
		activity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[3] = "/pictures/april.jpg";

		activity.onBackPressed();
		settle();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit", shadowOf(quit).getTitle().toString());
		click(quit, DialogInterface.BUTTON_POSITIVE);

		// After the positive button, configuration 1 in the content provider holds the new April
		// path.
		assertEquals("/pictures/april.jpg",
				new PicCalContentProvider().loadConfig(activity.getContentResolver(), 1).getMainPicturesPaths()[3]);
		// no widget on the home screen yet: it says so, then closes
		AlertDialog noWidget = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No widget", shadowOf(noWidget).getTitle().toString());
		click(noWidget, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void quitWithoutSavingKeepsTheSavedCalendar() {
		prefs.edit().putBoolean("PREFS_SUBSEQUENT_START", true).apply();
		AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_MAIN));
		activity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[3] = "/pictures/april.jpg";

		activity.onBackPressed();
		settle();
		// The negative button quits without saving, so the stored configuration keeps its old
		// path.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

		assertTrue(activity.isFinishing());
		assertFalse("/pictures/april.jpg".equals(new PicCalContentProvider().loadConfig(activity.getContentResolver(), 1).getMainPicturesPaths()[3]));
	}

	@Test
	public void theWidgetsConfigurationOpensForItsWidgetAndSavesForIt() {
		prefs.edit().putBoolean("PREFS_SUBSEQUENT_START", true).apply();
		// The widget id 7 arrives as an extra and must come back in the result intent.
		AppWidgetConfigure_ activity = start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));

		assertEquals(7, activity.getWidgetId());
		shadowOf(activity).clickMenuItem(R.id.action_save);
		settle();

		assertTrue(activity.isFinishing());
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		boolean widgetsRestarted = false;
		// Every started service is scanned, so the test does not depend on the order in which
		// services were started.
		for (Intent service : shadowOf(activity.getApplication()).getAllStartedServices()) {
			widgetsRestarted |= service.getComponent() != null && UpdateWidgetService.class.getName().equals(service.getComponent().getClassName());
		}
		assertTrue(widgetsRestarted);
	}

	@Test
	public void purchasesEndUnpaidAndSaySo() {
		prefs.edit().putBoolean("PREFS_SUBSEQUENT_START", true).apply();
		AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_MAIN));

		shadowOf(activity).clickMenuItem(R.id.menu_purchase_adfree);
		// 10001 is the request code passed for the ad-free purchase; the result comes from the
		// billing service.
		shadowOf(activity).callOnActivityResult(10001, store.buyResultCode(), store.buyResultData());
		settle();
		assertEquals("The purchase of the ad-free version did not complete.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(activity.adFree);

		shadowOf(activity).clickMenuItem(R.id.menu_purchase_hdexport);
		// 10002 is the request code passed for the HD export purchase.
		shadowOf(activity).callOnActivityResult(10002, store.buyResultCode(), store.buyResultData());
		settle();
		assertEquals("The purchase of HD export did not complete.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(activity.hdExportOwned);
	}
}
