/*
 * Drives the widget configuration activity against a local Drive server that each test starts in
 * setUp and stops in tearDown, with the storage permission granted before any activity is built.
 * Three static helpers are shared with the share test: waitFor alternates advancing the main
 * looper with real sleeps so background results get posted, titles reads the text of every adapter
 * row, and click performs an item click. openFromDrive launches the activity with Drive's open
 * intent and confirms the overwrite question. The tests cover folder listing, paging, back
 * navigation, sign-out and revoke, sign-in without an account, and downloading a calendar package.
 */
package de.quanolin.android.picturecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import drivestub.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class PictureCalendarActivityDriveTest {
	/**
	 * Replaced by a new server for every test; tests add files to it and read their permissions
	 * back.
	 */
	private DriveServer drive;

	@Before
	public void setUp() throws Exception {
		// startDrive also writes the server's root URL into the app's preferences, so it must run
		// before any activity is built.
		drive = Start.Host.startDrive();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		drive.stop();
	}

	/** Runs the main looper and its clock while the background work goes on, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 60 seconds of wall time. The condition is checked before each round, so
		// one that already holds returns without idling the looper at all.
		for (long end = System.currentTimeMillis() + 60000; !condition.call() && System.currentTimeMillis() < end; ) {
			// Each round moves the looper's clock 200 ms and runs whatever is due; the real sleep
			// gives background threads time to post their results.
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		// The condition is checked once more, so a timeout fails the test instead of returning
		// quietly.
		assertTrue(condition.call());
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// A missing adapter yields an empty list. Each row is inflated fresh with no convert view,
		// so rows scrolled off screen are counted too; this is what lets a folder of 103 rows be
		// counted.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.tvItemText)).getText().toString());
		}
		return titles;
	}

	static void click(ListView list, int position) {
		// The position is passed as the row id as well, and the view is a freshly built row rather
		// than one attached to the list.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Opens the file with Drive's "open with" intent and answers the question to overwrite with yes. */
	static AppWidgetConfigure_ openFromDrive(String id) throws Exception {
		Start.Host.setUp("calendar.user@example.com");
		// The Drive file id goes in the resourceId extra. setClass then targets the activity
		// explicitly while the Drive action is kept.
		Intent open = new Intent("com.google.android.apps.drive.DRIVE_OPEN").putExtra("resourceId", id);
		AppWidgetConfigure_ activity = Robolectric.buildActivity(AppWidgetConfigure_.class,
				open.setClass(RuntimeEnvironment.getApplication(), AppWidgetConfigure_.class)).setup().get();
		// The overwrite question appears only after background work, so the test waits for a
		// showing AlertDialog rather than checking at once.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// This confirms the dialog is the overwrite question before its positive button is
		// pressed.
		assertEquals(activity.getString(R.string.dialogImportAndOverwriteCalTitle), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return activity;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured and wrapped
	public void signingInListsTheCalendarsOnDriveWithFolderNavigationRefreshAndSignOut() throws Exception {
		// A null content makes this a folder; the returned id is used as the parent of the
		// calendar files.
		String folder = drive.addFile("PictureCalendar", "root", null);
		// a name of several lines
		final String summer = "Summer by the sea, with sand castles, shells, boats in the harbour, ice cream on the promenade"
				+ " and long evenings on the beach when the sun sets over the water.piccal";
		// 3000 / 1024 = 2.93, which appears below as "2.9 kB", so sizes are shown in units of 1024
		// bytes with one decimal.
		drive.addFile(summer, folder, new byte[3000]);
		Start.Host.setUp("calendar.user@example.com");
		// With no system properties set, this is the launcher's main intent.
		final AppWidgetConfigure_ activity = Robolectric.buildActivity(AppWidgetConfigure_.class, Start.intentFromCommandLine()).setup().get();
		final View library = activity.libraryFragment.getView();
		final ListView list = (ListView) library.findViewById(R.id.lvRemoteCalendars);

		// After sign-in, the first row names the folder being listed and the rows after it are
		// that folder's contents.
		library.findViewById(R.id.signInButton).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return titles(list).size() == 2;
			}
		});
		assertEquals("[My Drive, PictureCalendar]", titles(list).toString());
		assertTrue(activity.signedIn);

		// Row 1 is the PictureCalendar folder; opening it makes that folder the first row.
		click(list, 1);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return titles(list).contains(summer);
			}
		});
		assertEquals("[PictureCalendar, " + summer + "]", titles(list).toString());
		assertEquals("2.9 kB", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvItemSubText)).getText().toString());
		// A second of idling lets the list lay out the wrapped, several-line title before its
		// bounds are read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(list.getChildAt(1).getBottom() <= list.getHeight());

		// a folder of more than one page (Drive's 100 files) is listed whole
		for (int i = 0; i < 100; i++) drive.addFile("Autumn" + i + ".piccal", folder, new byte[10]);
		// Along with the hundred files just added, this makes 102 files in the folder, more than
		// one page.
		drive.addFile("Winter.piccal", folder, new byte[10]);
		activity.libraryFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return titles(list).contains("Winter.piccal");
			}
		});
		// 100 Autumn files, Winter, the long summer title and the folder's own row make 103.
		assertEquals(103, titles(list).size());

		// back from a folder in My Drive lists My Drive again
		activity.tabIndicator.setCurrentItem(0);
		// Back is pressed with the pager on its first page; the expected listing is My Drive
		// again.
		activity.onBackPressed();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return titles(list).contains("My Drive");
			}
		});
		assertEquals("[My Drive, PictureCalendar]", titles(list).toString());

		// Signing out empties the list once the looper has run and shows the sign-in button again.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sign_out));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, titles(list).size());
		assertEquals(View.VISIBLE, library.findViewById(R.id.signInButton).getVisibility());

		// signed in again, revoking the access disconnects and empties the list too
		library.findViewById(R.id.signInButton).performClick();
		// This waits for the root listing after signing in again, before access is revoked.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return titles(list).size() == 2;
			}
		});
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_revoke_access));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Revoking access leaves the client disconnected as well as the list empty.
		assertFalse(activity.getConnectionFragment().getGoogleApiClient().isConnected());
		assertEquals(0, titles(list).size());
	}

	@Test
	public void withoutAGoogleAccountSigningInFailsWithItsMessage() throws Exception {
		// A null name adds no account to the account manager, so sign-in has no account to use.
		Start.Host.setUp(null);
		ActivityController<AppWidgetConfigure_> controller = Robolectric.buildActivity(AppWidgetConfigure_.class, Start.intentFromCommandLine()).setup();
		AppWidgetConfigure_ activity = controller.get();
		activity.libraryFragment.getView().findViewById(R.id.signInButton).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(activity.signedIn);
		// On failure the progress dialog is closed and the latest shown dialog is the error
		// message.
		assertFalse(activity.getConnectionFragment().getProgressDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, activity.libraryFragment.getView().findViewById(R.id.signInButton).getVisibility());

		// turned, the activity signs in with a progress dialog of its own
		AppWidgetConfigure_ turned = controller.recreate().get();
		// After recreation, the progress dialog's base context must be the new activity, not the
		// one that was destroyed.
		assertSame(turned, ((ContextWrapper) turned.getConnectionFragment().getProgressDialog().getContext()).getBaseContext());
	}

	@Test
	public void aCalendarOpenedFromDriveIsDownloadedAndExtractedAfterAsking() throws Exception {
		// The package is built in memory as a zip holding a picture entry and a captions JSON
		// file.
		ByteArrayOutputStream piccal = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(piccal);
		zip.putNextEntry(new ZipEntry("0_Snow_piccal.jpg"));
		zip.write(new byte[2000]);
		zip.putNextEntry(new ZipEntry("captions_1.json"));
		zip.write("{\"CAPTION1\":\"Snow\"}".getBytes("UTF-8"));
		zip.close();
		String id = drive.addFile("Snow.piccal", "root", piccal.toByteArray());
		final AppWidgetConfigure_ activity = openFromDrive(id);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The CAPTION1 key in the package ends up at caption index 0.
				return "Snow".equals(activity.getConnectionFragment().getWidgetState().getMainPictureCaptions()[0]);
			}
		});
		// The path shows that the extraction folder is named after the Drive file, with the entry
		// name inside it.
		assertTrue(activity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[0].endsWith("/Snow.piccal/0_Snow_piccal.jpg"));
	}

	@Test
	public void aCalendarOnDriveThatCannotBeDownloadedSaysSo() throws Exception {
		String id = drive.addFile("Snow.piccal", "root", new byte[10]);
		drive.getFile(id).setDownloadUrl(null); // Drive gives no address to download it from
		final AppWidgetConfigure_ activity = openFromDrive(id);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView snackbar = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
				// The snackbar text view exists only while a snackbar is shown, hence the null
				// check.
				return snackbar != null && activity.getString(R.string.errorDownloadingCalendarPackage).equals(snackbar.getText().toString());
			}
		});
	}
}
