/*
 * Checks sharing a calendar from the library against the local Drive server. The activity signs
 * in, the calendar's row popup starts the share activity for a result, and that activity is given
 * two addresses and a message and then submitted. The test reads the file's Drive permissions and
 * delivers the share result back to the library activity, expecting a snackbar. It reuses waitFor,
 * titles and click from the Drive activity test and starts and stops the server per test in the
 * same way.
 */
package de.quanolin.android.picturecalendar;

import static de.quanolin.android.picturecalendar.PictureCalendarActivityDriveTest.click;
import static de.quanolin.android.picturecalendar.PictureCalendarActivityDriveTest.titles;
import static de.quanolin.android.picturecalendar.PictureCalendarActivityDriveTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.api.services.drive.model.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.quanolin.android.picturecalendar.controls.ContactsCompletionView;
import drivestub.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class ShareFromDriveActivityTest {
	private DriveServer drive;

	@Before
	public void setUp() throws Exception {
		drive = Start.Host.startDrive();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		drive.stop();
	}

	@Test
	public void aCalendarSharedFromTheLibraryHasTheAddressesGivenAsReadersOnDrive() throws Exception {
		// The content is never read here; only the returned id is needed to look up the file's
		// permissions later.
		String id = drive.addFile("Winter.piccal", "root", new byte[100]);
		Start.Host.setUp("calendar.user@example.com");
		AppWidgetConfigure_ activity = Robolectric.buildActivity(AppWidgetConfigure_.class, Start.intentFromCommandLine()).setup().get();
		final ListView list = (ListView) activity.libraryFragment.getView().findViewById(R.id.lvRemoteCalendars);
		activity.libraryFragment.getView().findViewById(R.id.signInButton).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return titles(list).contains("Winter.piccal");
			}
		});
		// The row is found by title because its position depends on the listing order. The popup's
		// second entry then starts the share activity.
		click(list, titles(list).indexOf("Winter.piccal"));
		((ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0)).getChildAt(1).performClick();
		// This intent is later passed back to receiveResult unchanged, so the result is matched to
		// the request that started sharing.
		Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;

		final ShareFromDriveActivity_ sharing = Robolectric.buildActivity(ShareFromDriveActivity_.class, share).setup().get();
		ContactsCompletionView addresses = (ContactsCompletionView) sharing.findViewById(R.id.ctvShareAddresses);
		addresses.append("anna@example.com");
		addresses.performCompletion();
		// A bare name without a domain is expected to become an address at gmail.com, as the final
		// permission list shows.
		addresses.append("ben");
		addresses.performCompletion();
		((EditText) sharing.findViewById(R.id.etShareMessage)).setText("Our calendar for this year");
		sharing.findViewById(R.id.btnShare).performClick();
		// Finishing means the permissions have been written and a result set, so both can be
		// checked next.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sharing.isFinishing();
			}
		});
		List<String> readers = new ArrayList<String>();
		for (Permission permission : drive.getFile(id).getPermissions()) {
			// Each permission is joined as "value role type", so one assertion checks order and
			// all three fields.
			readers.add(permission.getValue() + " " + permission.getRole() + " " + permission.getType());
		}
		assertEquals("[anna@example.com reader user, ben@gmail.com reader user]", readers.toString());
		assertEquals(Activity.RESULT_OK, shadowOf(sharing).getResultCode());

		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// The share activity's result code and data are handed to the library activity as if it
		// had returned.
		shadowOf(activity).receiveResult(share, shadowOf(sharing).getResultCode(), shadowOf(sharing).getResultIntent());
		ShadowLooper.idleMainLooper();
		// describe includes the text of a showing snackbar, which is where the confirmation
		// appears.
		assertTrue(Start.describe(activity).contains("Snackbar: " + activity.getString(R.string.msgCalendarShared)));
	}
}
