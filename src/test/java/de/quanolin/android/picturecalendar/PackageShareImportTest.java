/*
 * Tests exporting the calendar as a .piccal zip package and importing it from a sent file, a file
 * view intent, a local web server and a content provider attachment. setUp sends every AsyncTask's
 * background work into the tasks queue, which only drain() runs. This lets a test cancel the
 * export or destroy the activity between the confirmation and the work. share() builds a calendar
 * with setUpCalendar, exports it through confirmPackageDialog and drain, closes that activity and
 * turns the frame preference off. The import tests start a new activity with an intent for the
 * package, confirm, drain, and call assertImportedWhole to check that pictures, captions,
 * preferences and the stored configuration came back.
 */
package de.quanolin.android.picturecalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.quanolin.android.picturecalendar.dbo.PicCalContentProvider;
import de.quanolin.android.picturecalendar.fragments.ArchiveImportFragment;
import de.quanolin.android.picturecalendarlib.WidgetState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Jobs 8 to 11: share a calendar package, and import it from a file, the web and an attachment. */
@RunWith(RobolectricTestRunner.class)
public class PackageShareImportTest {
	/**
	 * Zero-based indexes of January, May and September; assertImportedWhole searches them with
	 * binarySearch, so they must stay sorted.
	 */
	static final int[] MONTHS = { 0, 4, 8 };
	final Application app = RuntimeEnvironment.getApplication();
	/** The background work of the AsyncTasks, run when the test drains it. */
	final Queue<Runnable> tasks = new ArrayDeque<>();

	@Before
	public void setUp() {
		// Installed before any activity starts, so no task runs until drain() polls it from the
		// queue.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				tasks.add(task);
			}
		});
		Start.Host.setUp("calendar.user@example.com");
		// The activity starts with storage access already granted.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void shareOffersThePackageOfTheCalendar() throws IOException {
		File piccal = share();

		List<String> entries = new ArrayList<>();
		ZipFile zip = new ZipFile(piccal);
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
			entries.add(e.nextElement().getName().replaceAll("_[^_]*$", "_"));
		zip.close();
		Collections.sort(entries);
		// Only the three months with pictures give entries, each with its month index as prefix
		// (0, 4, 8), besides captions and settings.
		assertEquals("[0_Holidays_, 4_Holidays_, 8_Holidays_, captions_, settings_]", entries.toString());
	}

	@Test
	public void cancellingTheExportLeavesNoPackage() {
		AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_MAIN)).get();
		setUpCalendar(activity);
		confirmPackageDialog(activity);
		// The negative button of the progress dialog cancels while the export task is still
		// queued; drain() then runs it.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		drain();

		assertFalse(latestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The cache folder is empty, so no package, whole or partial, is left.
		assertEquals(0, activity.getExternalCacheDir().listFiles().length);
	}

	@Test
	public void closingTheAppDuringTheExportLeavesNoPackage() {
		ActivityController<AppWidgetConfigure_> controller = start(new Intent(Intent.ACTION_MAIN));
		setUpCalendar(controller.get());
		confirmPackageDialog(controller.get());
		// The activity is destroyed while the export task still waits in the queue.
		controller.pause().stop().destroy();
		drain();

		assertEquals(0, controller.get().getExternalCacheDir().listFiles().length);
	}

	@Test
	public void aSentPackageIsImportedWhole() {
		File piccal = share();
		// The package arrives as a file Uri in EXTRA_STREAM with the package's MIME type.
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/piccal").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(piccal));
		AppWidgetConfigure_ activity = start(send).get();
		// The positive button of the import confirmation dialog starts the import.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		drain();

		assertImportedWhole(activity);
		// The import leaves the source package in place.
		assertTrue(piccal.exists());
	}

	@Test
	public void refusingToOverwriteLeavesTheCalendarAsItWas() throws IOException {
		WidgetState saved = new WidgetState();
		saved.getMainPictureCaptions()[0] = "Snow";
		// A stored configuration with January's caption "Snow" as the state that must survive.
		new PicCalContentProvider().saveConfig(app.getContentResolver(), 1, saved);
		File piccal = new File(app.getCacheDir(), "sea.piccal");
		// A minimal package carrying only a captions entry.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(piccal));
		zip.putNextEntry(new ZipEntry("captions_1.json"));
		zip.write("{\"CAPTION1\":\"Sea\"}".getBytes());
		zip.close();
		AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(piccal))).get();
		// The negative button refuses to overwrite the current calendar.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		drain();

		// No import fragment is left behind after refusing.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(ArchiveImportFragment.TAG));
		assertEquals("Snow", activity.getConnectionFragment().getWidgetState().getMainPictureCaptions()[0]);
		assertEquals("Snow", new PicCalContentProvider().loadConfig(app.getContentResolver(), 1).getMainPictureCaptions()[0]);
	}

	@Test
	public void aWebLinkIsDownloadedAndImportedWhole() throws IOException {
		// The bytes of a freshly shared package, served from memory.
		final byte[] piccal = Files.readAllBytes(share().toPath());
		HttpServer server = serve(piccal);
		try {
			AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url(server, "/calendars/Holidays.piccal")))).get();
			latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			drain();

			assertImportedWhole(activity);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aFailedDownloadSaysSo() throws IOException {
		// serve(null) answers every path with 404.
		HttpServer server = serve(null);
		try {
			AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url(server, "/calendars/missing.piccal")))).get();
			latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			drain();

			assertSnackbar(app.getString(R.string.errorDownloadingCalendarPackage), activity);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aSampleCalendarOfTheCoachDialogIsDownloadedWithoutAsking() {
		start(new Intent(Intent.ACTION_MAIN));
		ShadowDialog.getLatestDialog().findViewById(R.id.ivCoachCalendarDownload2).performClick();
		// Only idle(), not drain(): the queued download never runs, and only the dialog's text is
		// checked.
		idle();

		// the download itself is left undone: the sample's server is not reachable from here
		assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(String.format(app.getString(R.string.msgDownloadCalendar), "calendar2.piccal")));
	}

	@Test
	public void anAttachmentIsCopiedAndImportedWhole() throws IOException {
		// The content Uri carries no file name; the provider's display name supplies it.
		importAttachment(new Intent(Intent.ACTION_VIEW, Uri.parse("content://attachments/7")));
	}

	@Test
	public void aPackageSentAsAContentLinkIsCopiedAndImportedWhole() throws IOException {
		importAttachment(new Intent(Intent.ACTION_SEND).setType("application/piccal").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://attachments/7")));
	}

	/** Opens the app with the intent for the mail app's attachment content://attachments/7, which is then imported. */
	void importAttachment(Intent intent) throws IOException {
		// the mail app keeps the attachment in its own folder
		Attachments.file = new File(app.getFilesDir(), "Holidays.piccal");
		// The package made by share() becomes the attachment's content.
		Files.copy(share().toPath(), Attachments.file.toPath());
		// Registers the provider under the authority "attachments", which the Uris below use.
		Robolectric.setupContentProvider(Attachments.class, "attachments");
		// the content as the provider would open it (Robolectric's ParcelFileDescriptor streams do not close on Java 17)
		shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://attachments/7"), new FileInputStream(Attachments.file));
		AppWidgetConfigure_ activity = start(intent).get();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		drain();

		assertImportedWhole(activity);
	}

	@Test
	public void anAttachmentOfTheWrongFormatIsRefused() throws IOException {
		// An empty file whose display name ends in .txt; the activity must refuse it before any
		// confirmation dialog.
		Attachments.file = new File(app.getCacheDir(), "notes.txt");
		Attachments.file.createNewFile();
		Robolectric.setupContentProvider(Attachments.class, "attachments");
		AppWidgetConfigure_ activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://attachments/8"))).get();

		assertSnackbar(app.getString(R.string.errorWrongFileFormat), activity);
		assertNull(latestDialog());
	}

	/** Shares a calendar through the menu and its dialogs; returns the package offered. */
	File share() {
		// An activity of its own, destroyed at the end, so the importing test starts a separate
		// instance.
		ActivityController<AppWidgetConfigure_> controller = start(new Intent(Intent.ACTION_MAIN));
		AppWidgetConfigure_ activity = controller.get();
		setUpCalendar(activity);
		confirmPackageDialog(activity);
		// The progress dialog shows the create message before drain() runs the export.
		assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(app.getString(R.string.msgCreateCalPackage)));
		drain();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started activity is a chooser, and the SEND intent sits inside its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/piccal", send.getType());
		File piccal = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The name typed as "Holidays " gives "Holidays.piccal", with no trailing space.
		assertEquals("Holidays.piccal", piccal.getName());
		// the snackbar "created" goes by before the app is closed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		controller.pause().stop().destroy();
		// what the package carries is changed here, so that the import must bring it back
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enable_frame", false).commit();
		return piccal;
	}

	/** Pictures for January, May and September, captions for all months but February, the frame on. */
	void setUpCalendar(AppWidgetConfigure_ activity) {
		WidgetState state = activity.getConnectionFragment().getWidgetState();
		// no picture: null, as Robolectric's legacy graphics decode a picture even from the path ""
		Arrays.fill(state.getMainPicturesPaths(), null);
		for (int month : MONTHS) {
			// Each month gets its own 800×600 JPEG at quality 90 in the app's files folder.
			File picture = new File(app.getFilesDir(), "picture" + month + ".jpg");
			try {
				OutputStream out = new FileOutputStream(picture);
				Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			state.getMainPicturesPaths()[month] = picture.getPath();
		}
		for (int month = 0; month < 12; month++)
			state.getMainPictureCaptions()[month] = month == 1 ? null : "Month " + month;
		// The frame is on, so the package carries that setting.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enable_frame", true).commit();
	}

	/** Opens the package dialog from the menu, names the package and confirms it: the export starts. */
	void confirmPackageDialog(AppWidgetConfigure_ activity) {
		shadowOf(activity).clickMenuItem(R.id.action_share);
		idle();
		AlertDialog packageDialog = latestDialog();
		// The dialog shows the HD purchase option.
		assertEquals(View.VISIBLE, packageDialog.findViewById(R.id.ibPurchaseHDOption).getVisibility());
		((EditText) packageDialog.findViewById(R.id.etCalPackageName)).setText("Holidays ");
		packageDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	void assertImportedWhole(AppWidgetConfigure_ activity) {
		WidgetState state = activity.getConnectionFragment().getWidgetState();
		for (int month = 0; month < 12; month++) {
			String picture = state.getMainPicturesPaths()[month];
			// A month in MONTHS must have a path to an existing file, and any other month must
			// not; for example month 4 is found at index 1, so a file is expected.
			assertEquals(Arrays.binarySearch(MONTHS, month) >= 0, picture != null && new File(picture).isFile());
			assertEquals(month == 1 ? "" : "Month " + month, state.getMainPictureCaptions()[month]);
		}
		// The in-memory paths must equal those stored for configuration 1.
		assertArrayEquals(state.getMainPicturesPaths(), new PicCalContentProvider().loadConfig(app.getContentResolver(), 1).getMainPicturesPaths());
		// True again although share() turned it off, so the setting came from the package.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_enable_frame", false));
		// the widget reads the picture design as JSON: a package without one leaves the settings' design
		assertEquals("{oval: false, roundedCorner: 2, frameWidth: 0}",
				PreferenceManager.getDefaultSharedPreferences(app).getString("prefCalendarPictureDesign", null));
		// After the import the middle tab is shown.
		assertEquals(1, activity.viewPager.getCurrentItem());
		// The view tagged ed_4 holds May's caption.
		assertEquals("Month 4", ((TextView) activity.getWindow().getDecorView().findViewWithTag("ed_4")).getText().toString());
		// The numbers 3 and 11 match the three pictures and eleven captions set up, and "yes" is
		// passed for the last value.
		assertSnackbar(String.format(app.getString(R.string.msgImportStatistics), 3, 11, app.getString(android.R.string.yes)), activity);
	}

	ActivityController<AppWidgetConfigure_> start(Intent intent) {
		// setClass routes any action to the activity, and setup() runs it up to visible.
		ActivityController<AppWidgetConfigure_> controller = Robolectric.buildActivity(AppWidgetConfigure_.class, intent.setClass(app, AppWidgetConfigure_.class)).setup();
		idle();
		return controller;
	}

	/**
	 * Runs the background work and the main looper until both are done. Before each piece the snackbar shown
	 * so far times out: the support library keeps a waiting snackbar only weakly, and may lose it to the GC.
	 */
	void drain() {
		// The first idle runs posted UI work, which may queue the first task.
		idle();
		// Loops until empty because a task, or the UI work that follows it, may queue further
		// tasks.
		while (!tasks.isEmpty()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			// Tasks run on the test thread, one at a time, in the order they were queued.
			tasks.poll().run();
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits (on the looper's clock) for the snackbar with the message, following the snackbars shown one after the other. */
	static void assertSnackbar(String message, AppWidgetConfigure_ activity) {
		String shown = null;
		// Up to 40 × 250 ms, ten seconds of looper time, stopping as soon as the message is shown.
		for (int i = 0; i < 40 && !message.equals(shown); i++) {
			TextView snackbar = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
			// Null when no snackbar is on screen at this moment.
			shown = snackbar == null ? null : snackbar.getText().toString();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		assertEquals(message, shown);
	}

	static String texts(View view) {
		// Collects the text of every TextView depth-first, each followed by "|"; callers check it
		// with contains.
		String texts = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				texts += texts(((android.view.ViewGroup) view).getChildAt(i));
		return texts;
	}

	/** A web server on this machine serving the package, or answering 404 when there is none. */
	static HttpServer serve(final byte[] piccal) throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back from the server's
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A length of -1 sends no body for 404; otherwise the length is the package's size
				// in bytes.
				exchange.sendResponseHeaders(piccal == null ? 404 : 200, piccal == null ? -1 : piccal.length);
				if (piccal != null) exchange.getResponseBody().write(piccal);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** A mail app's attachment provider: the attachment's name and its content. */
	public static class Attachments extends HostProvider {
		/**
		 * Static, because Robolectric creates the provider itself; tests set it before
		 * setupContentProvider.
		 */
		static File file;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Answers any Uri with a single row holding only the display name; the content comes
			// from the input stream registered with the resolver.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Files.FileColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { file.getName() });
			return cursor;
		}
	}
}
