/*
 * Runs the calendar upload end to end under Robolectric, against the Drive server that
 * Start.Host.startDrive starts before each test and tearDown stops. The first test signs in
 * through AppWidgetConfigure_, gives January a small PNG, picks the upload menu item and names the
 * package. It then takes the upload intent the activity started and runs UploadService on it by
 * hand. The share-screen intent in the finished notification supplies the Drive file id that the
 * asserts look up. The second test starts the service directly for an account listed as needing
 * consent, then waits for the error notification.
 */
package de.quanolin.android.picturecalendar;

import static de.quanolin.android.picturecalendar.PictureCalendarActivityDriveTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import drivestub.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private DriveServer drive;
	/**
	 * Written inside the anonymous Callable below, which can only read effectively final locals,
	 * so it has to be a field.
	 */
	private Intent upload;

	@Before
	public void setUp() throws Exception {
		drive = Start.Host.startDrive();
		// Granted before each test so code that checks this permission finds it already held.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		drive.stop();
	}

	/**
	 * Scans every posted notification for one whose content intent opens ShareFromDriveActivity_
	 * and returns the intent it carries; it is null until the upload's notification is posted,
	 * which is what the wait below polls for.
	 */
	private Intent shareIntent() {
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
			if (intent.getComponent().getClassName().equals(ShareFromDriveActivity_.class.getName())) return intent;
		}
		return null;
	}

	@Test
	public void theUploadMenuExportsAndUploadsTheCalendarIntoThePictureCalendarFolderAndItsNotificationOpensTheShareScreen() throws Exception {
		Start.Host.setUp("calendar.user@example.com");
		final AppWidgetConfigure_ activity = Robolectric.buildActivity(AppWidgetConfigure_.class, Start.intentFromCommandLine()).setup().get();
		activity.libraryFragment.getView().findViewById(R.id.signInButton).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.signedIn;
			}
		});
		// A 64 by 48 PNG in the cache folder becomes month 0's picture, so the exported package
		// has a picture to hold.
		java.io.File picture = new java.io.File(activity.getCacheDir(), "january.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		activity.getConnectionFragment().getWidgetState().getMainPicturesPaths()[0] = picture.getAbsolutePath();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etCalPackageName)).setText("Winter");
		// The name typed into the dialog becomes the file title, so Winter turns into
		// Winter.piccal below.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedService takes each started intent off the queue, so every poll
				// sees only new starts; the last one with the upload action is kept.
				for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService())
					if ("INTENT_ACTION_UPLOAD_FILE".equals(started.getAction())) upload = started;
				return upload != null;
			}
		});
		// Robolectric does not run a started service by itself, so the captured intent is handed
		// to one built here, with flags 0 and start id 1.
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shareIntent() != null;
			}
		});

		File uploaded = drive.getFile(shareIntent().getStringExtra("EXTRA_DRIVE_FILE_ID"));
		assertEquals("Winter.piccal", uploaded.getTitle());
		assertEquals("PictureCalendar", drive.getFile(uploaded.getParents().get(0).getId()).getTitle());
		assertEquals("image/png", uploaded.getThumbnail().getMimeType());
		assertNotNull(uploaded.getThumbnail().getImage());
		// A ZIP archive begins with the bytes PK, so this checks that the uploaded content is one.
		assertEquals("PK", new String(drive.getContent(uploaded.getId()), 0, 2, "UTF-8"));
		assertEquals("calendar.user@example.com", shareIntent().getStringExtra("EXTRA_ACCOUNT_NAME"));
	}

	@Test
	public void anUploadThatNeedsTheUsersConsentEndsInAnErrorNotification() throws Exception {
		Start.Host.setUp("consent.pending@example.com");
		// Listing the account in GoogleAuthUtil.CONSENT_NEEDED is what puts this upload in the
		// consent case the test is about.
		GoogleAuthUtil.CONSENT_NEEDED.add("consent.pending@example.com");
		// An empty package file whose name starts with Spring; the service gets its path through
		// EXTRA_FILENAME.
		java.io.File piccal = java.io.File.createTempFile("Spring", ".piccal", app.getCacheDir());
		Robolectric.buildService(UploadService.class, new Intent("INTENT_ACTION_UPLOAD_FILE")
				.putExtra("EXTRA_ACCOUNTNAME", "consent.pending@example.com").putExtra("EXTRA_FILENAME", piccal.getPath())).create().startCommand(0, 1);
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
		// the upload's progress notification gives way to the error
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for a single remaining notification with FLAG_ONGOING_EVENT clear, then
				// checks its title against the upload error string.
				return notifications.size() == 1 && (notifications.getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) == 0;
			}
		});
		assertEquals(app.getString(R.string.errorUploadingCalendarPackageTitle), shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());
	}
}
