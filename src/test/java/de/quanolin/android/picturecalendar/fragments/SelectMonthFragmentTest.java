/*
 * Each test writes small JPEGs into a temporary folder, may save a widget state for widget 1
 * through PicCalContentProvider, and starts the activity with start(). It then works the screen
 * through views found by tag (img0_N, ed_N, viewflipper_N, vCard_N) and the popup and dialogs they
 * open. Results are read from the connection fragment's widget state and palettes, and from what
 * the activity starts or saves. A month's path is a file, folder_ plus a directory, or a web
 * address from serve(). Pictures load in the background, so waitFor polls while settle advances
 * the main looper 100 ms at a time.
 */
package de.quanolin.android.picturecalendar.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import de.quanolin.android.picturecalendar.AppWidgetConfigure_;
import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.Start;
import de.quanolin.android.picturecalendar.UpdateWidgetService;
import de.quanolin.android.picturecalendar.dbo.PicCalContentProvider;
import de.quanolin.android.picturecalendarlib.WidgetState;
import de.quanolin.android.picturecalendar.HostProvider;

/**
 * The Current calendar tab (MonthConfigureFragment) as a user works it: through AppWidgetConfigure_ started from
 * its intent, with the pickers' choices given back as the activity results they return.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectMonthFragmentTest {
	/**
	 * Fill colours for picture(); months get one or the other so their pictures differ.
	 */
	private static final int BLUE = 0xFF2040C0, RED = 0xFFC02020;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private AppWidgetConfigure_ activity;
	/**
	 * Set only by serve(); stopServer closes it after each test that started one.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	@Test
	public void theMonthCardsShowTheSavedPicturesCaptionsAndPaletteColours() throws Exception {
		File snow = picture(temp.getRoot(), "snow.jpg", BLUE);
		File summer = temp.newFolder("summer");
		picture(summer, "s1.jpg", RED);
		picture(summer, "s2.jpg", BLUE);
		// The localhost address from serve() is stored as month 2's path, so that month's picture
		// is fetched over HTTP.
		String web = serve(picture(temp.getRoot(), "web.jpg", RED));
		// Four entries each; saveConfig pads both arrays to twelve with null.
		saveConfig(new String[] { snow.getPath(), "folder_" + summer.getPath(), web, null }, new String[] { "Snow", null, "Web", null });

		start(launcher());
		// Only the file and web months are waited on; the folder month is checked through its
		// flipper.
		waitFor(() -> palettes().getBitmap(0) != null && palettes().getBitmap(2) != null);

		assertEquals("Snow", caption(0));
		assertEquals("Web", caption(2));
		// Month 3 has a null caption, which shows as empty text.
		assertEquals("", caption(3));
		// The card draws the very bitmap object the palette fragment holds for month 0.
		assertSame(palettes().getBitmap(0), ((RoundedDrawable) imageOf(0).getDrawable()).getSourceBitmap());
		// The card's background, on the flipper's parent, takes the vibrant swatch of month 0's
		// palette.
		assertEquals(palettes().getPalette(0).getVibrantSwatch().getRgb(), ((ColorDrawable) ((View) flipper(0).getParent()).getBackground()).getColor());
		// The folder month with two pictures gets two flipper children and flips; the web month
		// has one.
		assertEquals(2, flipper(1).getChildCount());
		assertTrue(flipper(1).isFlipping());
		assertEquals(1, flipper(2).getChildCount());
		assertTrue(showsNoPicture(3));
	}

	@Test
	public void eachActionOfTheMonthPopupSetsRotatesOrSharesThePicture() throws Exception {
		File picked = picture(temp.getRoot(), "picked.jpg", BLUE);
		File holidays = temp.newFolder("holidays");
		picture(holidays, "h1.jpg", RED);
		picture(holidays, "h2.jpg", BLUE);
		start(launcher());
		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PictureCalendar");

		// gallery: the picked picture becomes the month's
		tapPicture(4);
		clickAction(1); // camera, gallery, folder
		ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		// The gallery action starts a chooser whose EXTRA_INTENT is the ACTION_GET_CONTENT
		// request.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitFor(() -> picked.getPath().equals(paths()[4]) && palettes().getBitmap(4) != null);

		// a picked item with no file behind it leaves the month's picture and says so
		tapPicture(4);
		clickAction(1);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/1")));
		// The snackbar text view appearing shows the failure was reported on screen.
		waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
		assertEquals(picked.getPath(), paths()[4]);

		// camera: the shot is saved in the album folder
		tapPicture(5);
		clickAction(0);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// MediaScanner.scanned holds the path passed in the media store call; with no camera app
		// running, the test copies a picture there itself.
		File shot = new File(MediaScanner.scanned); // the camera writes to the file behind its output address
		Files.copy(picked.toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The capture result carries no data, so the month must take the file the activity chose
		// beforehand.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(shot.getPath(), paths()[5]);
		assertEquals(album, shot.getParentFile());

		// folder: after the hint, the chosen picture's folder
		tapPicture(6);
		clickAction(2);
		// The folder action first shows a hint dialog; its positive button is what starts the
		// picker.
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult folder = shadowOf(activity).getNextStartedActivityForResult();
		// Picking one picture, h1.jpg, makes its whole folder the month's source, so both holiday
		// pictures land in the flipper.
		shadowOf(activity).receiveResult(folder.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(holidays, "h1.jpg"))));
		assertEquals("folder_" + holidays.getPath(), paths()[6]);
		assertEquals(2, flipper(6).getChildCount());

		// rotate right, then leave the popup: a rotated copy is saved and used
		tapPicture(4);
		clickAction(4); // camera, gallery, folder, rotate left, rotate right, share
		assertEquals(2, popupItems().getChildCount()); // while rotated, only the two rotations
		// Leaving the popup is what saves the rotated copy; until then the path stays the picked
		// file, which the wait below relies on.
		latestPopup().dismiss();
		waitFor(() -> !picked.getPath().equals(paths()[4]));
		Bitmap rotated = BitmapFactory.decodeFile(paths()[4]);
		// The 40 by 30 picture turned a quarter to the right comes out 30 wide and 40 high.
		assertEquals(30, rotated.getWidth());
		assertEquals(40, rotated.getHeight());
		assertEquals(album, new File(paths()[4]).getParentFile());

		// share the picture
		tapPicture(4);
		clickAction(5);
		// Sharing starts a chooser; the inner ACTION_SEND carries the file as EXTRA_STREAM, whose
		// bytes must equal the month's current picture.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertArrayEquals(Files.readAllBytes(new File(paths()[4]).toPath()), Files.readAllBytes(shared.toPath()));
	}

	@Test
	public void captionsStayWithTheirMonthAndADropSwapsTwoMonths() throws Exception {
		File snow = picture(temp.getRoot(), "snow.jpg", BLUE);
		File bloom = picture(temp.getRoot(), "bloom.jpg", RED);
		saveConfig(new String[] { snow.getPath(), bloom.getPath() }, new String[] { "Snow", "Bloom" });
		start(launcher());

		((EditText) find("ed_2")).setText("Spring");
		View january = find("vCard_0");
		// A long click on January's label starts the drag; the started and drop events then go to
		// February's card with January's card as local state.
		assertTrue(find("tvMonth_0").performLongClick());
		View february = find("vCard_1");
		february.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(january).build());
		february.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(january).build());
		settle();
		// After the drop the pictures have swapped, and the caption Snow has moved with its
		// picture to month 1.
		assertEquals(bloom.getPath(), paths()[0]);
		assertEquals("Snow", caption(1));

		// save and quit
		activity.onBackPressed();
		settle();
		// Back asks whether to save; its positive button saves widget 1's config, which is loaded
		// back below.
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		WidgetState saved = new PicCalContentProvider().loadConfig(activity.getContentResolver(), 1);
		assertArrayEquals(new String[] { bloom.getPath(), snow.getPath(), null }, Arrays.copyOf(saved.getMainPicturesPaths(), 3));
		// Spring, typed into month 2 before the swap, is saved with month 2, whose path stays
		// null.
		assertArrayEquals(new String[] { "Bloom", "Snow", "Spring" }, Arrays.copyOf(saved.getMainPictureCaptions(), 3));
	}

	@Test
	public void aNewCalendarClearsTheMonthsAndSaveStoresItRestartsTheWidgetsAndCloses() throws Exception {
		saveConfig(new String[] { picture(temp.getRoot(), "snow.jpg", BLUE).getPath() }, new String[] { "Snow" });
		// Marking this as a later start means no coach dialog opens, which the assert after start
		// checks.
		RuntimeEnvironment.getApplication().getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE).edit().putBoolean("PREFS_SUBSEQUENT_START", true).apply();
		// Started as the widget configure step for widget 7, which the result intent must hand
		// back.
		start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		assertNull(ShadowDialog.getLatestDialog());

		menuAction(R.id.action_new);
		// Confirming the new calendar empties all twelve paths, blanks the captions, shows the
		// empty-month picture and opens the pick-picture hint.
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new String[12], paths());
		assertEquals("", caption(0));
		assertTrue(showsNoPicture(0));
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvHintPickPicture));

		menuAction(R.id.action_save);
		WidgetState saved = new PicCalContentProvider().loadConfig(activity.getContentResolver(), 1);
		assertNull(saved.getMainPicturesPaths()[0]);
		// A cleared caption is stored as an empty string, not null.
		assertEquals("", saved.getMainPictureCaptions()[0]);
		// Saving starts UpdateWidgetService; the null check skips started services that have no
		// component.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.anyMatch(service -> service.getComponent() != null && UpdateWidgetService.class.getName().equals(service.getComponent().getClassName())));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSentImageGoesToTheMonthTappedNextAndTheCoachSampleToJanuary() throws Exception {
		File sent = picture(temp.getRoot(), "sent.jpg", RED);
		File picked = picture(temp.getRoot(), "picked.jpg", BLUE);
		// A shared image in the starting intent is held until a month is tapped.
		start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent)));
		Dialog coach = ShadowDialog.getLatestDialog(); // the first start shows the coach dialog

		// Tapping month 3 places the sent image there directly, with no popup, and clears the
		// activity's held file path.
		tapPicture(3);
		assertEquals(sent.getPath(), paths()[3]);
		assertNull(latestPopup());
		assertNull(activity.getFilePath());

		// The coach dialog's sample picture opens the popup that targets January, where action 1
		// is the gallery.
		coach.findViewById(R.id.incPicWithCaption).performClick();
		clickAction(1);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitFor(() -> picked.getPath().equals(paths()[0]));
		// Month 3 still holds the sent image; the sample pick did not touch it.
		assertEquals(sent.getPath(), paths()[3]);
	}

	@Test
	public void theTabsMenuOffersANewCalendarAndHidesSharingWhileAMonthShowsAFolder() throws Exception {
		File summer = temp.newFolder("summer");
		picture(summer, "s1.jpg", RED);
		// The empty caption array is padded to twelve nulls; month 1 shows a folder.
		saveConfig(new String[] { null, "folder_" + summer.getPath() }, new String[0]);
		start(launcher());

		assertTrue(menu().findItem(R.id.action_new).isVisible());
		assertTrue(menu().findItem(R.id.action_save).isVisible());
		// While a month shows a folder, share and upload are hidden; new and save stay visible.
		assertFalse(menu().findItem(R.id.action_share).isVisible());
		assertFalse(menu().findItem(R.id.action_upload).isVisible());
	}

	// --- the host and the user

	/** The device's media store, as far as the camera intent asks it: the content address of a scanned file. */
	public static class MediaScanner extends HostProvider {
		/**
		 * Static so the test can read it without the provider instance; it holds the arg of the
		 * last call.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Records the path asked about and answers with a fixed content address under
			// EXTRA_STREAM.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
	}

	/**
	 * Order matters: the host account, the media store provider and mounted storage must be in
	 * place before the activity is built and settles.
	 */
	private void start(Intent intent) {
		Start.Host.setUp("calendar.user@example.com");
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(AppWidgetConfigure_.class, intent).setup().get();
		settle();
	}

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/**
	 * Arrays.copyOf pads shorter arrays to twelve with null, one entry per month; the state is
	 * saved under widget 1.
	 */
	private static void saveConfig(String[] paths, String[] captions) {
		WidgetState state = new WidgetState();
		state.setMainPicturesPaths(Arrays.copyOf(paths, 12));
		state.setMainPictureCaptions(Arrays.copyOf(captions, 12));
		new PicCalContentProvider().saveConfig(RuntimeEnvironment.getApplication().getContentResolver(), 1, state);
	}

	private static File picture(File dir, String name, int colour) throws IOException {
		// A 40 by 30 picture in one colour, stored as a JPEG at quality 90; try-with-resources
		// closes the stream even if compressing fails.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Serves the picture on the local host; returns its web address. */
	private String serve(File picture) throws IOException {
		final byte[] bytes = Files.readAllBytes(picture.toPath());
		// Port 0 lets the system pick a free port, which the returned address reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every path under the root gets the same bytes, so the file name in the address only
		// labels it.
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/" + picture.getName();
	}

	private void tapPicture(int month) {
		imageOf(month).performClick();
		settle();
	}

	private PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private ViewGroup popupItems() {
		// The action rows are the children of the first child of the popup's content view;
		// clickAction indexes them by position.
		return (ViewGroup) ((ViewGroup) latestPopup().getContentView()).getChildAt(0);
	}

	private void clickAction(int position) {
		popupItems().getChildAt(position).performClick();
		settle();
	}

	private void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		settle();
	}

	private Menu menu() {
		return ((Toolbar) activity.findViewById(R.id.tbTitle)).getMenu();
	}

	private void menuAction(int id) {
		menu().performIdentifierAction(id, 0);
		settle();
	}

	/**
	 * Searches the whole decor view, so it also finds views inside the month cards.
	 */
	private View find(String tag) {
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	private ViewFlipper flipper(int month) {
		return (ViewFlipper) find("viewflipper_" + month);
	}

	private ImageView imageOf(int month) {
		return (ImageView) find("img0_" + month);
	}

	/** Whether the month shows the picture of an empty month. */
	private boolean showsNoPicture(int month) {
		// Compares pixels, using sameAs, against the blue_window drawable shown for an empty
		// month.
		Bitmap blueWindow = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.blue_window)).getBitmap();
		return ((RoundedDrawable) imageOf(month).getDrawable()).getSourceBitmap().sameAs(blueWindow);
	}

	private String caption(int month) {
		return ((EditText) find("ed_" + month)).getText().toString();
	}

	private MonthPaletteFragment palettes() {
		return activity.getConnectionFragment();
	}

	private String[] paths() {
		return palettes().getWidgetState().getMainPicturesPaths();
	}

	private static void settle() {
		// Advances the main looper clock 100 ms, running the tasks that fall due within it,
		// delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper until the pictures loading in the background have arrived. */
	private static void waitFor(Callable<Boolean> arrived) throws Exception {
		// Up to 200 rounds of a 50 ms sleep and a settle; the final assert fails the test if the
		// condition never comes true.
		for (int i = 0; i < 200 && !arrived.call(); i++) {
			Thread.sleep(50);
			settle();
		}
		assertTrue(arrived.call());
	}
}
