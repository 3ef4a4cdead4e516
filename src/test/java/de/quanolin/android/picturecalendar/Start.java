package de.quanolin.android.picturecalendar;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import drivestub.DriveServer;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program in its host: AppWidgetConfigure_ from the launcher intent, or from the intent given
 * on the command line (-Daction, -Ddata, -Dtype, -Dstream, -DwidgetId), then prints what the screen shows.
 * Run it with `mvn -q test -Dtest=Start`; it is not run as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws IOException {
		// -Daccount sets the account name; the default is this address.
		Host.setUp(System.getProperty("account", "calendar.user@example.com"));
		Host.startDrive();
		AppWidgetConfigure_ activity = Robolectric.buildActivity(AppWidgetConfigure_.class, intentFromCommandLine()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(describe(activity));
	}

	static Intent intentFromCommandLine() {
		String action = System.getProperty("action", Intent.ACTION_MAIN);
		Intent intent = new Intent(action);
		// The launcher category is added only for ACTION_MAIN.
		if (Intent.ACTION_MAIN.equals(action)) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		String data = System.getProperty("data");
		String type = System.getProperty("type");
		// setData clears the type and setType clears the data, so when both are given they must be
		// set together.
		if (data != null && type != null) {
			intent.setDataAndType(Uri.parse(data), type);
		} else if (data != null) {
			intent.setData(Uri.parse(data));
		} else if (type != null) {
			intent.setType(type);
		}
		if (System.getProperty("stream") != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(System.getProperty("stream")));
		}
		if (System.getProperty("widgetId") != null) {
			// widgetId must be an integer; anything else throws NumberFormatException.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Integer.parseInt(System.getProperty("widgetId")));
		}
		intent.setClass(RuntimeEnvironment.getApplication(), AppWidgetConfigure_.class);
		return intent;
	}

	/** What the screen shows: the title, the tabs, the open dialogs, a snackbar and the intents the app started. */
	static String describe(AppWidgetConfigure_ activity) {
		StringBuilder screen = new StringBuilder();
		screen.append("Title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
		screen.append("Tabs:");
		for (int i = 0; i < activity.viewPager.getAdapter().getCount(); i++) {
			// The current tab is bracketed, e.g. " A [B] C".
			screen.append(i == activity.viewPager.getCurrentItem() ? " [" : " ").append(activity.viewPager.getAdapter().getPageTitle(i))
					.append(i == activity.viewPager.getCurrentItem() ? "]" : "");
		}
		screen.append('\n');
		// Dialogs that were shown and since dismissed are skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				screen.append("Dialog:").append(texts(dialog.getWindow().getDecorView())).append('\n');
			}
		}
		View snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
		if (snackbar != null) {
			screen.append("Snackbar: ").append(((TextView) snackbar).getText()).append('\n');
		}
		// getNextStartedActivity takes each intent off the queue, so a second describe lists no
		// "Started" lines for it.
		for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
			screen.append("Started: ").append(started).append('\n');
		}
		return screen.toString();
	}

	private static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		// A view that is GONE or INVISIBLE hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Empty texts are left out so they do not add bare separators.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	/** The host's part: the device's Google account, the store's billing service (answering unpaid) and Google Drive. */
	public static class Host {
		static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
		public static final ComponentName STORE = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

		public static StandInBillingService setUp(String accountName) {
			Application app = RuntimeEnvironment.getApplication();
			// Done first, so no snackbar from an earlier run holds back this run's.
			forgetSnackbars();
			if (accountName != null) {
				shadowOf(AccountManager.get(app)).addAccount(new Account(accountName, "com.google"));
			}
			StandInBillingService store = new StandInBillingService(app);
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(STORE);
			shadowOf(app.getPackageManager()).addIntentFilterForService(STORE, new IntentFilter(BIND));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), STORE, store);
			return store;
		}

		/** A fresh device: the support library queues snackbars process-wide, so one left by an earlier run would hold back the next. */
		static void forgetSnackbars() {
			try {
				// Reads the private static field by its name; if the library renames it, this
				// throws IllegalStateException.
				java.lang.reflect.Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
				manager.setAccessible(true);
				manager.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Starts the Drive replacement on this machine and points the program at it. */
		public static DriveServer startDrive() throws IOException {
			DriveServer drive = DriveServer.start();
			// The program reads the Drive root from this preference, so it must be written before
			// an activity is built.
			RuntimeEnvironment.getApplication().getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE).edit()
					.putString("PREFS_DRIVE_ROOT_URL", drive.getRootUrl()).commit();
			return drive;
		}
	}
}
