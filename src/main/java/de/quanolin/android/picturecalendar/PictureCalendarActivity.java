/*
 * Runs the widget configuration screen. It shows a three-page ViewPager (library, current
 * calendar, settings) and connects Google sign-in, Drive, in-app billing, ads and analytics to
 * calendar package export and import. A headless fragment, found by tag, holds the API client,
 * billing helper, widget state and Drive service, so these outlive activity recreation; this class
 * reaches them through getConnectionFragment. Imports arrive by intent or dialog, are confirmed,
 * and then run in tagged task fragments that report back through the callback interfaces.
 * Downloads lead to extraction, and extraction leads to a config save. Each started callback fills
 * shared progress fields before updateProgressDialog builds the dialog from them.
 */
package de.quanolin.android.picturecalendar;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jrejaud.viewpagerindicator2.TabPageIndicator;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;
import com.r0adkll.postoffice.PostOffice;
import com.r0adkll.postoffice.model.Delivery;
import com.r0adkll.postoffice.model.Design;
import com.r0adkll.postoffice.styles.ProgressStyle;
import com.tundem.aboutlibraries.Libs;
import com.tundem.aboutlibraries.ui.LibsActivity;

import de.quanolin.android.picturecalendar.billing.util.BillingHelper;
import de.quanolin.android.picturecalendar.billing.util.BillingHelper.InventoryFinishedListener;
import de.quanolin.android.picturecalendar.billing.util.BillingHelper.PurchaseFinishedListener;
import de.quanolin.android.picturecalendar.billing.util.BillingHelper.SetupFinishedListener;
import de.quanolin.android.picturecalendar.error.ErrorDetails;
import de.quanolin.android.picturecalendar.billing.util.Inventory;
import de.quanolin.android.picturecalendar.billing.util.Purchase;
import de.quanolin.android.picturecalendar.callbacks.Callbacks.AttachmentDownloadCallbacks;
import de.quanolin.android.picturecalendar.callbacks.Callbacks.DialogCallbacks;
import de.quanolin.android.picturecalendar.callbacks.Callbacks.DownloadCallbacks;
import de.quanolin.android.picturecalendar.callbacks.Callbacks.DriveSyncCallbacks;
import de.quanolin.android.picturecalendar.callbacks.Callbacks.FragmentReadyListener;
import de.quanolin.android.picturecalendar.callbacks.Callbacks.ListCallbacks;
import de.quanolin.android.picturecalendar.callbacks.Callbacks.SelectionCallbacks;
import de.quanolin.android.picturecalendar.callbacks.Callbacks.UploadCallbacks;
import de.quanolin.android.picturecalendar.controls.CalendarPackageStyle;
import de.quanolin.android.picturecalendar.dbo.PicCalContentProvider;
import de.quanolin.android.picturecalendar.fragments.AccountCacheFragment;
import de.quanolin.android.picturecalendar.fragments.ArchiveImportFragment;
import de.quanolin.android.picturecalendar.fragments.AttachmentDownloadArgsFragment;
import de.quanolin.android.picturecalendar.fragments.ExportFragment;
import de.quanolin.android.picturecalendar.fragments.MonthConfigureFragment;
import de.quanolin.android.picturecalendar.fragments.MonthPaletteFragment;
import de.quanolin.android.picturecalendar.fragments.ParallaxCalendarLibraryFragment;
import de.quanolin.android.picturecalendar.fragments.SettingsPreferenceFragment;
import de.quanolin.android.picturecalendar.fragments.WebImportFragment;
import de.quanolin.android.picturecalendar.util.local.AnalyticsUtils;
import de.quanolin.android.picturecalendar.util.local.AppExceptionParser;
import de.quanolin.android.picturecalendar.util.local.DriveHelper;
import de.quanolin.android.picturecalendar.util.local.EncodedKeyParts;
import de.quanolin.android.picturecalendar.util.local.FontLoader;
import de.quanolin.android.picturecalendar.util.local.TrackingListener;
import de.quanolin.android.picturecalendarlib.util.Constants;
import de.quanolin.android.picturecalendarlib.util.PictureCalDateUtils;
import de.quanolin.android.picturecalendarlib.util.PictureUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements every callback interface the task fragments and the connection fragment call, so all
 * progress, results and sign-in events end up here. onCreate casts this to AppWidgetConfigure_, so
 * an instance of any other class fails there with a ClassCastException.
 */
public class PictureCalendarActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		FragmentReadyListener, AttachmentDownloadCallbacks, ListCallbacks, DialogCallbacks, UploadCallbacks, DriveSyncCallbacks, SelectionCallbacks,
		DownloadCallbacks, TrackingListener
{
	/**
	 * Static, so it holds the manager of the most recently created instance. Every tag lookup and
	 * every task-fragment transaction in this class goes through it.
	 */
	private static FragmentManager fragmentManager;
	protected static final String nullString = null;
	/**
	 * Theme color resource ids resolved in onCreate. They are static so the static
	 * showOverwriteConfirm can use accentStyleId without an instance; they stay 0 until the first
	 * onCreate runs.
	 */
	public static int primaryStyleId, primaryDarkStyleId, accentStyleId;
	boolean			analyticsEnabled	= true;
	LayoutInflater	layoutInflater;
	/**
	 * Computed once when the class loads, from the external storage root; takeScreenShot creates
	 * this folder if needed and writes into it.
	 */
	static final String screenshotDirectory = Environment.getExternalStorageDirectory().toString() + "/screenshots/";
	/**
	 * The running task that the progress dialog's cancel button stops; updateProgressDialog picks
	 * it from the task fragments that are currently running.
	 */
	private Cancelable				cancelable;
	Delivery						progressDialog;
	Handler							handler;
	NotificationManager				notificationManager;
	/**
	 * Progress dialog inputs. Each on*Started callback sets these before calling
	 * updateProgressDialog, which reads them when it builds the dialog. A null progressSuffix
	 * switches the dialog to percentage mode.
	 */
	String							dialogTitle, dialogMessage, progressSuffix;
	int								progressMode, exportSize, progressMax;
	/**
	 * restoredFromState is set in onCreate and decides whether the saved tab is read from
	 * preferences; progressCancelable must be true for updateProgressDialog to show anything at
	 * all.
	 */
	boolean							restoredFromState, progressCancelable;
	public boolean					signedIn;
	protected String				accountName;
	private com.androidquery.AQuery imageLoader;
	MonthConfigureFragment		editFragment;
	ParallaxCalendarLibraryFragment	libraryFragment;
	/**
	 * purchasePayload is set just before a purchase flow and compared in purchaseListener.
	 * driveFolderId is filled by findDriveFolder and sent with uploads.
	 */
	private String					driveResourceId, purchasePayload, filePath, driveFolderId;
	private File					importFile;
	private PicCalContentProvider	contentProvider;
	/**
	 * widgetType is passed unchanged to saveConfig. rateCount counts app starts and drives when
	 * the rating prompt appears.
	 */
	private int						widgetType = 1, widgetId, rateCount;
	private Uri						fileUri, webUri, providerUri;
	private boolean					isEmulator;
	private com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential	driveCredential;
	int								progressValue = 0;
	/**
	 * connectedToGoogle is read from preferences in onCreate, set by a Drive open intent, and
	 * written back in onStop from the client's live state. calendarReadPermission selects which
	 * settings XML the settings page uses.
	 */
	boolean							connectedToGoogle = false, calendarReadPermission = false;
	/**
	 * Purchase flags. They start false, are set from the billing inventory or a finished purchase,
	 * and control ads, the export size limits and the purchase menu items.
	 */
	boolean							adFree = false, hdExportOwned = false;
	/**
	 * True from onSaveInstanceState until the next onResume. While it is set, dialog dismissals
	 * are skipped, because fragment-backed dialogs must not change after the state is saved.
	 */
	boolean							stateSaved			= false;
	private Tracker					tracker;
	RelativeLayout							snackbarContainer;
	FrameLayout							adContainer;
	SmoothProgressBar					progressBar;
	MonthPaletteFragment					connectionFragment;
	ExportFragment					compressFragment;
	AccountCacheFragment					importDriveFragment;
	ArchiveImportFragment					extractFragment;
	WebImportFragment					importWebFragment;
	AttachmentDownloadArgsFragment importProviderFragment;
	/**
	 * Passed to ArchiveImportFragment as its deleteArchiveFile flag. Downloads set it true;
	 * confirmFileImport sets it false so the user's own file is kept.
	 */
	boolean importInProgress;
	/**
	 * Runs after the billing setup queries the inventory. adFree is reset first, so a failed query
	 * leaves ads on. For each known SKU, a purchase whose response code is anything other than 2
	 * counts as owned. Both outcomes dismiss pending billing work and then call setupAds, which is
	 * where the main UI setup continues.
	 */
	InventoryFinishedListener inventoryListener = new InventoryFinishedListener()
	{
		@Override
		public void onInventoryReady(final ErrorDetails result, final Inventory inv)
		{
			adFree = false;
			if (result.isFailure())
			{
				Log.e("AppWidgetConfigure", "Error on quering in app billing inventory: " + result.getMessage());
				adFree = false;
				if (getSupportActionBar() != null)
					getSupportActionBar().setTitle(getString(R.string.title_activity_app_widget_configure));
			}
			else
			{
				Purchase adFreePurchase = inv.getPurchase("sku_ad_free");
				if (adFreePurchase != null)
				{
					Log.w("AppWidgetConfigure", BillingHelper.getResponseDescription(adFreePurchase.getResponseCode()));
					adFree = adFreePurchase.getResponseCode() != 2;
				}
				Purchase hdPurchase = inv.getPurchase("sku_hd_export");
				if (hdPurchase != null)
				{
					Log.w("AppWidgetConfigure", BillingHelper.getResponseDescription(hdPurchase.getResponseCode()));
					hdExportOwned = hdPurchase.getResponseCode() != 2;
				}
			}
			if (connectionFragment != null && connectionFragment.getFileInfo() != null)
				connectionFragment.getFileInfo().dismissPending();
			setupAds();
		}
	};
	boolean	ignoredFlag		= false;
	/**
	 * Only a successful result whose payload equals the one this activity generated marks a
	 * product as owned. Every outcome ends in showDialogAndRestart, so the menus, the ads and the
	 * new fragments are rebuilt with the updated flags once the user confirms.
	 */
	PurchaseFinishedListener purchaseListener	= new PurchaseFinishedListener()
	{
		@Override
		public void onPurchaseFinished(final ErrorDetails result, final Purchase purchase)
		{
			if (!result.isFailure() && purchase.getDeveloperPayload().equals(purchasePayload))
			{
				if (purchase.getSku().equals("sku_ad_free"))
				{
					adFree = true;
					if (connectionFragment != null && connectionFragment.getFileInfo() != null)
						connectionFragment.getFileInfo().dismissPending();
					showDialogAndRestart(R.string.msgPurchaseAdFree, R.string.titlePurchaseResult);
				}
				else if (purchase.getSku().equals("sku_hd_export"))
				{
					hdExportOwned = true;
					if (connectionFragment != null && connectionFragment.getFileInfo() != null)
						connectionFragment.getFileInfo().dismissPending();
					showDialogAndRestart(R.string.msgPurchaseHDExport, R.string.titlePurchaseResult);
				}
			}
			else
			{
				Log.e("AppWidgetConfigure", "Error purchasing: " + result);
				if (connectionFragment != null && connectionFragment.getFileInfo() != null)
					connectionFragment.getFileInfo().dismissPending();
				// The payload prefix selects the failure text: a payload from purchaseHdExport
				// starts with purchase_HD_ and gets the HD message, while one from purchaseAdFree
				// gets the ad-free message.
				showDialogAndRestart(purchasePayload.startsWith("purchase_HD_") ? R.string.errorPurchaseHDExportFailed : R.string.errorPurchaseAdFreeFailed, R.string.titlePurchaseResult);
			}
		}
	};
	/**
	 * A weak reference to the current instance, used by the import starters to reach the fragment
	 * manager. Being weak, this static field does not keep a destroyed activity in memory.
	 */
	private static WeakReference<AppWidgetConfigure_> configActivityRef = null;
	SettingsPreferenceFragment	settingsFragment;
	/**
	 * Page index matching PicCalPagerAdapter: 0 is the library, 1 the current calendar and 2 the
	 * settings. It starts at 1 and is persisted in onStop.
	 */
	int	activeTab				= 1;
	/**
	 * Read by onPrepareOptionsMenu together with the purchase and connection state to decide which
	 * items are visible or enabled.
	 */
	private boolean	adFreeMenuVisible	= true, rateMenuVisible = true, hdExportMenuVisible = true, saveMenuEnabled = true, aboutMenuVisible = true;
	ViewPager							viewPager;
	TabPageIndicator					tabIndicator;
	public int											themeResId	= R.style.Theme_Materialamberpurple;

	public boolean isConnectedToGoogle()
	{
		return connectedToGoogle;
	}

	public MonthPaletteFragment getConnectionFragment()
	{
		return connectionFragment;
	}

	public String getAccountName()
	{
		return accountName;
	}

	/**
	 * Ad callbacks. A loaded ad and a failed ad both replace the loading title with the app title,
	 * unless the edit fragment reports it is busy and owns the title.
	 */
	private class AdStatusListener extends AdListener
	{
		@Override
		public void onAdClosed()
		{
			super.onAdClosed();
		}

		@Override
		public void onAdFailedToLoad(final int errorCode)
		{
			super.onAdFailedToLoad(errorCode);
			Log.w("AppWidgetConfigure", "failed to receive ad (" + errorCode + ")");
			if (editFragment != null && !editFragment.isBusy())
				if (getSupportActionBar() != null)
					getSupportActionBar().setTitle(getString(R.string.title_activity_app_widget_configure));
		}

		@Override
		public void onAdLeftApplication()
		{
			super.onAdLeftApplication();
		}

		@Override
		public void onAdLoaded()
		{
			super.onAdLoaded();
			if (editFragment != null && !editFragment.isBusy())
				if (getSupportActionBar() != null)
					getSupportActionBar().setTitle(getString(R.string.title_activity_app_widget_configure));
		}

		@Override
		public void onAdOpened()
		{
			super.onAdOpened();
		}
	}

	/**
	 * The order matters. Theme colors are resolved before the tint, which uses the dark primary
	 * color. The fragment manager and the connection fragment come before any preference or intent
	 * handling that relies on them. handleIntent only records pending imports here; setupAds acts
	 * on them later.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		restoredFromState = (savedInstanceState != null);
		imageLoader = new com.androidquery.AQuery(this).hardwareAccelerated11();
		FontLoader.overrideFont(this, "SANS_SERIF", "fonts/RobotoL-Regular.ttf");
		FontLoader.overrideFont(this, "MONOSPACE", "fonts/RobotoL-Italic.ttf");
		primaryStyleId = PictureCalDateUtils.getStyleAttributeResourceId(this, R.attr.colorPrimary);
		primaryDarkStyleId = PictureCalDateUtils.getStyleAttributeResourceId(this, R.attr.colorPrimaryDark);
		accentStyleId = PictureCalDateUtils.getStyleAttributeResourceId(this, R.attr.colorAccent);
		com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintColor(getResources().getColor(primaryDarkStyleId));
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setNavigationBarTintColor((getResources().getColor(android.R.color.black)));
		// This cast requires the running instance to be an AppWidgetConfigure_; the weak reference
		// is later used by the import methods to reach the fragment manager.
		configActivityRef = new WeakReference<AppWidgetConfigure_>((AppWidgetConfigure_) this);
		fragmentManager = getSupportFragmentManager();
		handler = new Handler();
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		}
		setupAnalytics();
		setupConnectionFragment();
		contentProvider = new PicCalContentProvider();
		calendarReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
		// Product names containing sdk are treated as an emulator. For those, the market version
		// check here is skipped, and setupToolbar skips billing and calls setupAds directly.
		if (Build.PRODUCT.matches(".*_?sdk_?.*"))
		{
			isEmulator = true;
		}
		else
		{
			isEmulator = false;
			new com.androidquery.service.MarketService(this).level(0).checkVersion();
		}
		final Intent intent = getIntent();
		final SharedPreferences prefs = getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE);
		connectedToGoogle = prefs.getBoolean("prefs_connected_to_google", false);
		// Only a fresh start restores the last tab from preferences; a recreated instance keeps
		// the field's initial value of 1.
		if (!restoredFromState) activeTab = prefs.getInt("PREFS_LAST_ACTIVE_FRAGMENT", 1);
		rateCount = prefs.getInt("PREFS_RATE_COUNT", 0);
		// The stored count goes up once per start, and the prompt shows when it reaches exactly 5.
		// It is then bumped to 6, so an ignored dialog never meets 5 again. "Later" stores 0, so
		// five more starts bring the prompt back; "Rate" and "Never" store 1000, which keeps it
		// away.
		rateCount++;
		if (rateCount == 5)
		{
			rateCount++;
			showRateDialog();
		}
		boolean subsequentStart = prefs.getBoolean("PREFS_SUBSEQUENT_START", false);
		// first app start
		if (!subsequentStart)
		{
			showCoachMarks();
		}
		// Called with fromNewIntent false: the URIs it records are acted on in setupAds, once the
		// UI and billing are ready.
		handleIntent(intent, false);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("PREFS_SUBSEQUENT_START", true);
		prefsEditor.putInt("PREFS_RATE_COUNT", rateCount).apply();
		Date when = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(when);
		// The result defaults to cancelled; only saveWidgetConfig with restart set replaces it
		// with RESULT_OK and the widget ids.
		setResult(RESULT_CANCELED);
		if (!prefs.contains("PREFS_PURCHASE_THANKS_SHOWN") && adFree)
		{
			showDialogAndRestart(R.string.msgPurchaseAdFree, R.string.titlePurchaseResult);
			prefs.edit().putBoolean("PREFS_PURCHASE_THANKS_SHOWN", true).apply();
		}
	}

	/**
	 * Called on every resume. It does nothing once storage access is granted; when access is
	 * denied, onRequestPermissionsResult finishes the activity.
	 */
	private void requestStoragePermission()
	{
		requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "", 1236);
	}

	/**
	 * Returns at once if the permission is held. Both rationale branches issue the same request,
	 * so justification has no effect on the outcome.
	 */
	private void requestPermission(final String myPermission, String justification, final int myRequestCode)
	{
		if (ContextCompat.checkSelfPermission(this, myPermission) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, myPermission))
			{
				ActivityCompat.requestPermissions(this, new String[] { myPermission }, myRequestCode);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { myPermission }, myRequestCode);
			}
		}
	}

	/**
	 * Request 1236 is storage: denial finishes the activity, and a grant moves on to requesting
	 * calendar read (1234). Request 1234 stores the result and applies the matching settings XML
	 * defaults; with readAgain false, setDefaultValues applies defaults only the first time it is
	 * ever called.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1234:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.settings, false);
					calendarReadPermission = true;
				}
				else
				{
					calendarReadPermission = false;
					PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.settings_no_calendar_read, false);
				}
				break;
			}
			case 1236:
			{
			}
				if ((grantResults.length == 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED))
				{
					finish();
				}
				else requestPermission(Manifest.permission.READ_CALENDAR, "", 1234);
			default:
			{
			}
		}
	}

	/**
	 * Finds the task fragments by tag instead of using the fields, so tasks started by an earlier
	 * instance still get a dialog after recreation. A dialog is built only when a task is running
	 * and progressCancelable is set. It starts out indeterminate, and the progress callbacks later
	 * switch it to determinate.
	 */
	@SuppressLint("ResourceAsColor")
	private void updateProgressDialog()
	{
		compressFragment = (ExportFragment) fragmentManager.findFragmentByTag(ExportFragment.TAG);
		importDriveFragment = (AccountCacheFragment) fragmentManager.findFragmentByTag(AccountCacheFragment.TAG);
		importWebFragment = (WebImportFragment) fragmentManager.findFragmentByTag(WebImportFragment.TAG);
		importProviderFragment = (AttachmentDownloadArgsFragment) fragmentManager.findFragmentByTag(AttachmentDownloadArgsFragment.TAG);
		extractFragment = (ArchiveImportFragment) fragmentManager.findFragmentByTag(ArchiveImportFragment.TAG);
		boolean compress = compressFragment != null && compressFragment.isRunning();
		boolean driveImport = importDriveFragment != null && importDriveFragment.isRunning();
		boolean webImport = importWebFragment != null && importWebFragment.isRunning();
		boolean providerImport = importProviderFragment != null && importProviderFragment.isRunning();
		boolean extract = extractFragment != null && extractFragment.isRunning();
		if (compress || driveImport || webImport || providerImport || extract)
		{
			ProgressStyle progressStyle = new ProgressStyle.Builder(this).setSuffix(progressSuffix).setCloseOnFinish(true)
					.setPercentageMode(progressSuffix == null).setIndeterminate(true).build();
			if (progressCancelable)
			{
				// When several tasks run at once, the cancel button is bound to the first one in
				// this order: compress, Drive download, web download, provider download,
				// extraction.
				if (compress) cancelable = compressFragment;
				else if (driveImport) cancelable = importDriveFragment;
				else if (webImport) cancelable = importWebFragment;
				else if (providerImport) cancelable = importProviderFragment;
				else if (extract) cancelable = extractFragment;
				progressDialog = PostOffice.newMail(this).setTitle(dialogTitle).setMessage(dialogMessage).setDesign(Design.MATERIAL_LIGHT)
						.setStyle(progressStyle).setCancelable(progressCancelable).setCanceledOnTouchOutside(false)
						.setButtonTextColor(DialogInterface.BUTTON_NEGATIVE, android.R.color.darker_gray)
						.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								// Cancels the chosen task. The task's cancelled callback then
								// removes its fragment; the dialog dismissal here is skipped while
								// state is saved.
								cancelable.cancel();
								if (!stateSaved)
								{
									if (dialog != null) dialog.dismiss();
								}
							}
						}).build();
				// Restores the last known progress so a dialog rebuilt after recreation continues
				// from progressValue out of progressMax, instead of starting at zero.
				ProgressStyle style =
						(ProgressStyle) progressDialog.getStyle();
				style.setProgress(progressValue);
				style.setMax(progressMax);
				progressDialog.show(getSupportFragmentManager());
			}
		}
	}

	/**
	 * Reuses the headless fragment if the fragment manager still holds it under its tag; otherwise
	 * it adds a new one. The API client is built only when the fragment has none, so a retained
	 * connection survives recreation.
	 */
	private void setupConnectionFragment()
	{
		connectionFragment = (MonthPaletteFragment) fragmentManager.findFragmentByTag(MonthPaletteFragment.TAG);
		if (connectionFragment == null)
		{
			connectionFragment = new MonthPaletteFragment();
			fragmentManager.beginTransaction().add(connectionFragment, MonthPaletteFragment.TAG).commit();
		}
		if (connectionFragment.getGoogleApiClient() == null)
		{
			// Builds the client with Plus login and Drive file scopes and routes connect, suspend
			// and failure events to this activity.
			connectionFragment.setGoogleApiClient(new GoogleApiClient.Builder(this, this, this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
					.addApi(Drive.API).addScope(Drive.SCOPE_FILE).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build());
		}
	}

	/**
	 * Requires viewPager and tabIndicator to be bound already. It wires the pager and the tab
	 * strip, then starts billing setup unless running on an emulator. Every setup path eventually
	 * reaches setupAds, which replaces the loading title and handles pending imports.
	 */
	void setupToolbar()
	{
		final Toolbar toolbar = (Toolbar) findViewById(R.id.tbTitle);
		toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
		// On JELLY_BEAN_MR1 the toolbar is hidden and not installed as the action bar; on other
		// versions it becomes the support action bar.
		if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) setSupportActionBar(toolbar);
		else toolbar.setVisibility(View.GONE);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
		getSupportActionBar().setTitle(getString(R.string.loading));
		// With three pages, a limit of 2 keeps all of them alive, so the edit and library fragment
		// fields stay valid when the user switches tabs.
		viewPager.setOffscreenPageLimit(2);
		PicCalPagerAdapter pagerAdapter = new PicCalPagerAdapter(fragmentManager);
		viewPager.setAdapter(pagerAdapter);
		tabIndicator.setViewPager(viewPager);
		tabIndicator.setOnPageChangeListener(pagerAdapter);
		if (!isEmulator)
		{
			// here setup in app billing
			final String key = buildPublicKey();
			// The billing helper is stored on the retained fragment; onPrepareOptionsMenu shows
			// purchase items only while it is non-null.
			connectionFragment.setFileInfo(new BillingHelper(getApplicationContext(), key));
			connectionFragment.getFileInfo().enableDebugLogging(false, "picCalIABHelper");
			connectionFragment.getFileInfo().startSetup(new SetupFinishedListener()
			{
				@Override
				public void onSetupFinished(final ErrorDetails result)
				{
					// On setup failure the helper is disposed and dropped, which hides the
					// purchase menu items, and ads are set up as for a user who owns nothing.
					if (!result.isSuccess())
					{
						Log.e("AppWidgetConfigure", "Problem setting up In-app Billing: " + result);
						showDialog(R.drawable.ic_launcher_ab, android.R.string.ok, R.string.errorGettingPurchases,
								R.string.errorGettingPurchasesTitle, false, null);
						if (connectionFragment.getFileInfo() != null)
							connectionFragment.getFileInfo().dismissPending();
						connectionFragment.setFileInfo(null);
						setupAds();
					}
					else
					{
						try
						{
							// inventoryListener continues to setupAds. The catch blocks below only
							// drop the helper and show the error dialog.
							connectionFragment.getFileInfo().queryInventoryAsync(inventoryListener);
						}
						catch (final IllegalStateException ise)
						{
							Log.e("AppWidgetConfigure", "Error querying IAB Inventory: " + ise.getMessage());
							reportException(ise, false);
							showDialog(R.drawable.ic_launcher_ab, android.R.string.ok, R.string.errorGettingPurchases,
									R.string.errorGettingPurchasesTitle, false, null);
							connectionFragment.setFileInfo(null);
						}
						catch (final NullPointerException npe)
						{
							Log.e("AppWidgetConfigure", "Error querying IAB Inventory: " + npe.getMessage());
							reportException(npe, false);
							connectionFragment.setFileInfo(null);
							showDialog(R.drawable.ic_launcher_ab, android.R.string.ok, R.string.errorGettingPurchases,
									R.string.errorGettingPurchasesTitle, false, null);
						}
					}
				}
			});
		}
		else setupAds();
	}

	/**
	 * Loads a banner unless adFree is set, registering the emulator and the configured test
	 * devices. It then finishes the start-up that setupToolbar began.
	 */
	private void setupAds()
	{
		final AdView adView = (AdView) findViewById(R.id.adView);
		if (adFree == false)
		{
			final AdRequest.Builder adBuilder = new AdRequest.Builder();
			adBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			for (String testDevice : Constants.TEST_DEVICES)
				adBuilder.addTestDevice(testDevice);
			adView.setAdListener(new AdStatusListener());
			try
			{
				adView.loadAd(adBuilder.build());
			}
			catch (final NullPointerException npe)
			{
				Log.w("AppWidgetConfigure", "NullPointerException while loading ads.");
			}
			// The container is shown only on the ad path; adFree hides it whether or not an ad
			// later loads.
			adContainer.setVisibility(View.VISIBLE);
		}
		else
			adContainer.setVisibility(View.GONE);
		ActionBar.TabListener tabListener = new ActionBar.TabListener()
		{
			@Override
			public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft)
			{
				tabIndicator.setCurrentItem(tab.getPosition());
				activeTab = tab.getPosition();
			}

			@Override
			public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft)
			{
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
			{
			}
		};
		// Restores the active tab and reports the screen. It then starts the first pending import
		// in the order file, web, provider, Drive; a pending Drive file triggers sign-in first.
		// Finally it reattaches a progress dialog for a task that survived recreation.
		try
		{
			if (getSupportActionBar() != null)
			{
				getSupportActionBar().setTitle(getString(R.string.title_activity_app_widget_configure));
			}
			tabIndicator.setCurrentItem(activeTab);
			sendScreen(null);
			if (fileUri != null) confirmFileImport(fileUri);
			else if (webUri != null) confirmWebImport();
			else if (providerUri != null) confirmProviderImport();
			else if (driveResourceId != null && !signedIn) signIn();
			updateProgressDialog();
		}
		catch (final IllegalStateException ise)
		{
			Log.w("AppWidgetConfigure", "Error setting view Pager adapter: " + ise.getMessage());
			ise.printStackTrace();
			reportException(ise, false);
		}
	}

	/**
	 * Installs AppExceptionParser when the default uncaught-exception handler is the analytics
	 * ExceptionReporter, so crash reports use it. tracker must exist already; onCreate sets it in
	 * setupAnalytics.
	 */
	@Override
	protected void onStart()
	{
		final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (uncaughtExceptionHandler instanceof ExceptionReporter) ((ExceptionReporter) uncaughtExceptionHandler)
				.setExceptionParser(new AppExceptionParser());
		tracker.setScreenName("Current Calendar");
		try
		{
			super.onStart();
		}
		catch (final NullPointerException npe)
		{
			npe.printStackTrace();
			reportException(npe, false);
		}
	}

	/**
	 * Saves whether the API client is connected right now and which tab is active; onCreate reads
	 * both on the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		SharedPreferences prefs = getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEdit = prefs.edit();
		spEdit.putBoolean("prefs_connected_to_google", connectionFragment.getGoogleApiClient().isConnected());
		spEdit.putInt("PREFS_LAST_ACTIVE_FRAGMENT", activeTab);
		spEdit.apply();
	}

	/**
	 * Each button stores its new counter before acting, so the choice survives even if the
	 * activity ends right after. Rate stores 1000 and opens the store page, Later stores 0, and
	 * Never stores 1000.
	 */
	private void showRateDialog()
	{
		PostOffice.newMail(this).setTitle(getString(R.string.titleRate)).setMessage(Html.fromHtml(getString(R.string.msgRate)))
				.setIcon(R.drawable.ic_play_store).setDesign(Design.MATERIAL_LIGHT).setCancelable(true).setCanceledOnTouchOutside(true)
				.setShouldProperlySortButtons(false).setButtonTextColor(Dialog.BUTTON_POSITIVE, accentStyleId)
				.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.btnRate), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						rateCount = 1000;
						getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE).edit().putInt("PREFS_RATE_COUNT", rateCount).apply();
						sendScreen(null);
						AnalyticsUtils.sendEvent(tracker, "Rate", "1. Action", "1. User rates");
						rateApp();
						if (dialog != null) dialog.cancel();
					}
				}).setButtonTextColor(Dialog.BUTTON_NEUTRAL, primaryDarkStyleId).setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.btnRateLater),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								rateCount = 0;
								getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE).edit().putInt("PREFS_RATE_COUNT", rateCount).apply();
								sendScreen(null);
								AnalyticsUtils.sendEvent(tracker, "Rate", "1. Action", "1. User wants to postpone");
								if (dialog != null) dialog.cancel();
							}
						}).setButtonTextColor(Dialog.BUTTON_NEGATIVE, android.R.color.darker_gray).setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btnRateNever),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int which)
									{
										rateCount = 1000;
										getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE).edit().putInt("PREFS_RATE_COUNT", rateCount).apply();
										sendScreen(null);
										AnalyticsUtils.sendEvent(tracker, "Rate", "1. Action", "1. User does not want to rate");
										if (dialog != null) dialog.cancel();
									}
								}).build().show(getSupportFragmentManager());
	}

	/**
	 * Clears every pending import target, then records at most one from the intent. Image shares
	 * set filePath, package files become fileUri or providerUri, web links become webUri, Drive
	 * links become driveResourceId, and launcher or widget intents update the widget id and the
	 * active-widget flag.
	 */
	private void handleIntent(final Intent intent, final boolean fromNewIntent)
	{
		filePath = null;
		// allow file to be sent via intent
		final String action = intent.getAction();
		final String type = intent.getType();
		final SharedPreferences prefs = getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE);
		fileUri = null;
		driveResourceId = null;
		webUri = null;
		providerUri = null;
		if (action != null || type != null)
		{
			// ACTION_SEND: images go to handleSendImage. Package types, or streams ending in
			// .piccal or .bin, are kept; any other stream is dropped.
			if (Intent.ACTION_SEND.equals(action) && type != null)
			{
				fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (type.startsWith("image/"))
				{
					fileUri = null;
					handleSendImage(intent);
				}
				else if (type.equalsIgnoreCase("application/piccal") || (fileUri != null && (fileUri.toString().endsWith(".piccal") || fileUri.toString().endsWith(".bin"))))
				{
					// a content link is copied as an attachment is
					if (fileUri != null && "content".equals(fileUri.getScheme()))
					{
						providerUri = fileUri;
						fileUri = null;
					}
				}
				else fileUri = null;
			}
			else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action))
			{
				final Uri uri = intent.getData();
				if (uri != null)
				{
					final String scheme = uri.getScheme();
					final String file = uri.getPath();
					if (scheme.equalsIgnoreCase("file")) fileUri = Uri.fromFile(new File(file));
					else if (scheme.startsWith("http"))
					{
						// from Drive
						if (intent.getData().getHost().contains("drive.google.com"))
						{
							// The third path segment is the Drive resource id: for segments file,
							// d, X, view the id is X. Paths with two or fewer segments leave it
							// null.
							if (intent.getData().getPathSegments().size() > 2) driveResourceId = intent.getData().getPathSegments().get(2);
						}
						else webUri = intent.getData();
					}
					else if (uri.getScheme().equals("content"))
					{
						// from attachment
						try
						{
							// Attachments are accepted only if their display name ends in .piccal,
							// case-insensitively. Otherwise a snackbar is shown and the method
							// returns early, which skips the intent reset below.
							final String attachmentName = PictureCalDateUtils.getAttachmentName(this, uri);
							if (attachmentName == null || !attachmentName.toLowerCase().endsWith(".piccal"))
							{
								showSnackbar(getString(R.string.errorWrongFileFormat), Snackbar.LENGTH_LONG);
								return;
							}
							else providerUri = uri;
						}
						catch (final SecurityException se)
						{
							showSnackbar(getString(R.string.errorDownloadingCalendarPackage), Snackbar.LENGTH_LONG);
							reportException(se, false);
						}
					}
				}
			}
			else if ("com.google.android.apps.drive.DRIVE_OPEN".equals(action))
			{
				// The Drive app passes the file id as an extra. connectedToGoogle is forced true
				// so the sign-in triggered later treats the user as connected.
				driveResourceId = intent.getStringExtra("resourceId");
				connectedToGoogle = true;
			}
			else
			{
				// Any other action is a launcher or widget start. The widget id from the extras is
				// stored even when it is INVALID_APPWIDGET_ID.
				final Bundle extras = intent.getExtras();
				final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
				final int[] widgetIds = getWidgetIds(appWidgetManager);
				if (extras != null)
				{
					final int intentWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					setWidgetId(intentWidgetId);
					final SharedPreferences.Editor prefsEditor = prefs.edit();
					// PREFS_WIDGET_ACTIVE becomes false only when the intent carries no valid id
					// and no widget of any size exists; saveWidgetConfig reads it to decide
					// between restarting widgets and warning.
					if (intentWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID && widgetIds.length <= 0) prefsEditor.putBoolean("PREFS_WIDGET_ACTIVE", false).apply();
					else
					{
						prefsEditor.putBoolean("PREFS_WIDGET_ACTIVE", true).apply();
					}
				}
			}
			// Replaces the handled intent so a recreated activity does not run the same import
			// again.
			setIntent(new Intent());
			// A new intent reaches a running activity whose setupAds has already run, so the
			// confirmation starts here; on the onCreate path setupAds starts it.
			if (fromNewIntent)
			{
				// we have a preloaded piccal state from file
				if (fileUri != null) confirmFileImport(fileUri);
				else if (webUri != null) confirmWebImport();
				else if (providerUri != null)
				{
					// we have a preloaded piccal state from content:// url
					confirmProviderImport();
				}
				else
				{
					// a calendar on Drive was opened, sign in first
					if (driveResourceId != null && !signedIn) signIn();
				}
			}
		}
	}

	/**
	 * Resolves the shared image to a file path. The snackbar then asks the user to pick a month,
	 * and the path is later read through getFilePath.
	 */
	private void handleSendImage(final Intent intent)
	{
		final Uri selectedImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (selectedImageUri != null)
		{
			filePath = PictureUtils.getPath(getApplicationContext(), selectedImageUri);
		}
		if (filePath != null)
		{
			showSnackbar(getString(R.string.toastSelectMonth), Snackbar.LENGTH_LONG);
		}
	}

	/**
	 * Disposes the billing helper and clears it from the retained fragment, so a later instance
	 * builds a fresh one in setupToolbar.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dispose of the Billing service, after we're finished with it
		if (connectionFragment.getFileInfo() != null) connectionFragment.getFileInfo().dispose();
		connectionFragment.setFileInfo(null);
	}

	@Override
	public void onLowMemory()
	{
		// Frees AQuery's in-memory bitmap cache, which holds the coach-mark images and other
		// loaded pictures.
		com.androidquery.callback.BitmapAjaxCallback.clearCache();
	}

	public int getWidgetId()
	{
		return widgetId;
	}

	public void setWidgetId(final int widgetId)
	{
		this.widgetId = widgetId;
	}

	/**
	 * On the library tab, the library fragment gets the first chance to handle Back by navigating
	 * up. Otherwise an empty back stack leads to the quit-or-save dialog instead of closing at
	 * once.
	 */
	@Override
	public void onBackPressed()
	{
		boolean handled = false;
		// the library tab may consume the back press to navigate up
		if (activeTab == 0 && libraryFragment != null && !libraryFragment.isDetached()) handled = libraryFragment.navigateUp();
		if (!handled)
		{
			if (fragmentManager.getBackStackEntryCount() == 0)
			{
				confirmQuit();
			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onNewIntent(final Intent intent)
	{
		// The new intent is stored before it is handled, so getIntent reflects it until
		// handleIntent replaces it with an empty one.
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent, true);
	}

	/**
	 * Draws the root view onto the window background and saves it as a JPEG
	 * in the screenshot directory.
	 */
	public void takeScreenShot(final View rootview)
	{
		// create bitmap screen capture
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		View screenView = rootview == null ? findViewById(R.id.lyt_smFragmentContainer).getRootView() : rootview.getRootView();
		// The bitmap is the display size, not the view size. ARGB_4444 uses two bytes per pixel,
		// so a 1080 by 1920 screen takes about 4 MB.
		Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		// Draws the theme's window background first, so areas the view leaves transparent show the
		// background in the JPEG.
		TypedArray attributes = getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = attributes.getResourceId(0, 0);
		attributes.recycle();
		Drawable back = getResources().getDrawable(background);
		back.draw(canvas);
		screenView.draw(canvas);
		try
		{
			File folder = new File(screenshotDirectory);
			if (!folder.exists()) folder.mkdirs();
			// Each file is named by the current time in milliseconds, so repeated shots do not
			// overwrite each other; compression uses JPEG quality 90.
			FileOutputStream fos = new FileOutputStream(screenshotDirectory + System.currentTimeMillis() + ".jpg");
			try
			{
				boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				if (!success)
				{
					Log.d("AppWidgetConfigure", "Compress/Write failed");
				}
				fos.flush();
			}
			finally
			{
				fos.close();
			}
		}
		catch (final FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Skipped while finishing. Quit without saving resets the widget id on the state to 0, cancels
	 * tasks, restarts widgets and finishes. Save and quit cancels tasks and lets the edit fragment
	 * push its state, which ends in saveWidgetConfig; when the edit fragment field is null, it
	 * saves directly.
	 */
	public void confirmQuit()
	{
		if (!isFinishing())
			PostOffice.newMail(this).setTitle(getString(R.string.titleQuitOrSaveQuit)).setMessage(Html.fromHtml(getString(R.string.msgQuitOrSaveQuit)))
					.setIcon(R.drawable.alerts_and_states_warning).setDesign(Design.MATERIAL_LIGHT).setCancelable(true).setCanceledOnTouchOutside(true)
					.setShouldProperlySortButtons(false).setButtonTextColor(Dialog.BUTTON_NEGATIVE, android.R.color.darker_gray)
					.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btnQuitWOSave), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							showToast(getString(R.string.msgRestartingService), Toast.LENGTH_SHORT);
							if (getConnectionFragment() != null && getConnectionFragment().getWidgetState() != null) getConnectionFragment().getWidgetState().setIdWidget(0);
							stopTasks();
							restartWidgets();
							finish();
						}
					}).setButtonTextColor(Dialog.BUTTON_POSITIVE, accentStyleId)
					.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.btnSaveNQuit), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							stopTasks();
							try
							{
								editFragment.notifyCallbacks(true);
							}
							catch (final NullPointerException npe)
							{
								Log.e("AppWidgetConfigure", "Error saving config, mFragmentSelectMonth NULL!");
								reportException(npe, false);
								saveWidgetConfig(true);
							}
						}
					}).build().show(getSupportFragmentManager());
	}

	/**
	 * Looks each task fragment up by tag so tasks started before a recreation are also cancelled;
	 * absent fragments are skipped.
	 */
	private void stopTasks()
	{
		compressFragment = (ExportFragment) fragmentManager.findFragmentByTag(ExportFragment.TAG);
		importDriveFragment = (AccountCacheFragment) fragmentManager.findFragmentByTag(AccountCacheFragment.TAG);
		importWebFragment = (WebImportFragment) fragmentManager.findFragmentByTag(WebImportFragment.TAG);
		importProviderFragment = (AttachmentDownloadArgsFragment) fragmentManager.findFragmentByTag(AttachmentDownloadArgsFragment.TAG);
		extractFragment = (ArchiveImportFragment) fragmentManager.findFragmentByTag(ArchiveImportFragment.TAG);
		if (compressFragment != null) compressFragment.cancel();
		if (importDriveFragment != null) importDriveFragment.cancel();
		if (importWebFragment != null) importWebFragment.cancel();
		if (importProviderFragment != null) importProviderFragment.cancel();
		if (extractFragment != null) extractFragment.cancel();
	}

	/**
	 * Collects the widget ids of all six provider classes into one array, in provider order. For
	 * example, lengths 1, 0, 2, 0, 0, 1 give an array of 4 in which counter runs 0 to 3.
	 */
	private int[] getWidgetIds(final AppWidgetManager appWidgetManager)
	{
		final int[] appIds1 = UpdateWidgetService.getAppIdsOfSingleProvider(getApplicationContext(), appWidgetManager, WidgetProviderSize1.class);
		final int[] appIds2 = UpdateWidgetService.getAppIdsOfSingleProvider(getApplicationContext(), appWidgetManager, WidgetProviderSize2.class);
		final int[] appIds3 = UpdateWidgetService.getAppIdsOfSingleProvider(getApplicationContext(), appWidgetManager, WidgetProviderSize3.class);
		final int[] appIds4 = UpdateWidgetService.getAppIdsOfSingleProvider(getApplicationContext(), appWidgetManager, WidgetProviderSize4.class);
		final int[] appIds5 = UpdateWidgetService.getAppIdsOfSingleProvider(getApplicationContext(), appWidgetManager, WidgetProviderSize5.class);
		final int[] appIds6 = UpdateWidgetService.getAppIdsOfSingleProvider(getApplicationContext(), appWidgetManager, WidgetProvider.class);
		final int[] allAppIds = new int[appIds1.length + appIds2.length + appIds3.length + appIds4.length + appIds5.length + appIds6.length];
		int counter = 0;
		for (int id : appIds1)
		{
			allAppIds[counter] = id;
			counter++;
		}
		for (int id : appIds2)
		{
			allAppIds[counter] = id;
			counter++;
		}
		for (int id : appIds3)
		{
			allAppIds[counter] = id;
			counter++;
		}
		for (int id : appIds4)
		{
			allAppIds[counter] = id;
			counter++;
		}
		for (int id : appIds5)
		{
			allAppIds[counter] = id;
			counter++;
		}
		for (int id : appIds6)
		{
			allAppIds[counter] = id;
			counter++;
		}
		return allAppIds;
	}

	public int getWidgetType()
	{
		return widgetType;
	}

	// assembles the billing public key from its scattered parts
	private String buildPublicKey()
	{
		// The index table holds step sizes, not positions: each entry is added to a running total,
		// and the part at that total is appended. Steps of 2 then 3 append parts 2 and 5.
		StringBuffer sb = new StringBuffer();
		int keyIndex = 0;
		for (int i = 0; i < Constants.someIndex.length; i++)
		{
			keyIndex += Constants.someIndex[i];
			sb.append(EncodedKeyParts.keyParts[keyIndex]);
		}
		return sb.toString();
	}

	/**
	 * Skipped while state is saved. With a null listener, the button only dismisses. If the window
	 * token is already gone, the message falls back to a snackbar.
	 */
	private void showDialog(final int icon, final int button, final int msg, final int title, final boolean showVersion, final DialogInterface.OnClickListener listener)
	{
		if (!stateSaved)
		{
			final DialogInterface.OnClickListener finalListener = listener == null ? new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					if (!stateSaved)
					{
						if (dialog != null) dialog.dismiss();
					}
				}
			} : listener;
			// With showVersion set, the title is followed by getAppVersion in parentheses. The
			// final title also serves as the dialog's fragment tag.
			final String finalTitle = showVersion ? (getString(title) + " (" + getAppVersion() + ")") : (getString(title));
			try
			{
				PostOffice.newMail(this).setTitle(finalTitle).setMessage(Html.fromHtml(getString(msg)))
						.setDesign(Design.MATERIAL_LIGHT).setCancelable(true).setCanceledOnTouchOutside(true)
						.setButtonTextColor(Dialog.BUTTON_POSITIVE, accentStyleId)
						.setButton(Dialog.BUTTON_POSITIVE, getString(button), finalListener)
						.setMovementMethod(LinkMovementMethod.getInstance()).build()
						.show(getSupportFragmentManager(), finalTitle);
			}
			catch (final WindowManager.BadTokenException bte)
			{
				showSnackbar(getString(msg), Snackbar.LENGTH_LONG);
			}
		}
	}

	/**
	 * The help resource can be a web address or HTML text: values starting with http open in a
	 * browser, and any other value is shown in the dialog with the version.
	 */
	protected void showHelp()
	{
		sendScreen(null);
		AnalyticsUtils.sendEvent(tracker, "Help", "1. Action", "1. User calls App Help");
		final String helpUrl = getString(R.string.msgHelp);
		if (helpUrl.startsWith("http"))
		{
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
			startActivity(intent);
		}
		else showDialog(R.drawable.ic_launcher_ab, android.R.string.ok, R.string.msgHelp, R.string.msgHelpTitle, true, null);
	}

	protected void showAbout()
	{
		sendScreen(null);
		AnalyticsUtils.sendEvent(tracker, "About", "1. Action", "1. User calls About");
		showDialog(R.drawable.ic_launcher_ab, android.R.string.ok, R.string.msgAbout, R.string.msgAboutTitle, true, null);
	}

	/**
	 * Starts the about-libraries screen. It passes all string resource field names for library
	 * detection, adds extra libraries by name, and passes theme and accent color extras.
	 */
	protected void openLicenses()
	{
		final Intent intent = new Intent(getApplicationContext(), LibsActivity.class);
		intent.putExtra(Libs.BUNDLE_FIELDS, Libs.toStringArray(R.string.class.getFields()));
		intent.putExtra(Libs.BUNDLE_LIBS, new String[] { "afilechoser", "ambilwamba", "newQuickAction3D", "sliderpreference", "transitionsbackport",
				"androidannotations", "parallaxscroll" });
		intent.putExtra(Libs.BUNDLE_VERSION, true);
		intent.putExtra(Libs.BUNDLE_LICENSE, true);
		intent.putExtra(Libs.BUNDLE_TITLE, getString(R.string.msgOpenSourceLibrariesTitle));
		intent.putExtra(Libs.BUNDLE_THEME, R.style.Theme_AppCompat_Light_DarkActionBar);
		intent.putExtra("ABOUT_LIBRARIES_ACCENT_COLOR", PictureCalDateUtils.getStyleColorValue(this, R.attr.colorAccent));
		intent.putExtra("ABOUT_LIBRARIES_TRANSLUCENT_DECOR", true);
		startActivity(intent);
	}

	/**
	 * Opens the app's store page through the market scheme.
	 */
	protected void rateApp()
	{
		sendScreen(null);
		AnalyticsUtils.sendEvent(tracker, "Rate", "1. Action", "1. User wants to rate (menu)");
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.quanolin.android.picturecalendar"));
		startActivity(rateIntent);
	}

	/**
	 * Uploading needs a connected client. Without one the pager switches to tab 0 and a snackbar
	 * explains that sign-in is required; otherwise the share dialog opens in upload mode (1).
	 */
	protected void uploadCalendar()
	{
		if (!connectionFragment.getGoogleApiClient().isConnected())
		{
			tabIndicator.setCurrentItem(0);
			showSnackbar(getString(R.string.msgLoginInToUpload), Snackbar.LENGTH_LONG);
		}
		else showShareDialog(1);
	}

	protected void shareCalendar()
	{
		sendScreen(null);
		AnalyticsUtils.sendEvent(tracker, "Share", "1. Start", "1. User started Sharing");
		showShareDialog(0);
	}

	/**
	 * Mode 0 shares the package and mode 1 uploads it to Drive. Without HD export, quality is
	 * fixed at 50 and images are capped at 400 px, with a purchase button. With HD, quality can
	 * reach 100 and exportSize starts at -1.
	 */
	@SuppressLint("StringFormatMatches")
	private void showShareDialog(final int mode)
	{
		final CalendarPackageStyle style = new CalendarPackageStyle(PictureCalendarActivity.this);
		int icon = R.drawable.ic_action_share_calendar;
		if (mode == 1) icon = R.drawable.ic_action_upload_light;
		exportSize = 400;
		if (hdExportOwned)
		{
			style.setMaxQuality(100).setQuality(75).setExportDescription(getString(R.string.msgHDAvailable)).setPurchaseOption(false, null);
			exportSize = -1;
		}
		else
		{
			style.setMaxQuality(50).setQuality(50).setExportDescription(String.format(getString(R.string.msgNoHDAvailable), 50, 400, 400))
					.setPurchaseOption(true, new View.OnClickListener()
					{
						@Override
						public void onClick(final View view)
						{
							purchaseHdExport();
						}
					});
		}
		PostOffice.newMail(PictureCalendarActivity.this).setTitle(getString(R.string.dialogEnterCalNameTitle)).setIcon(icon)
				.setDesign(Design.MATERIAL_LIGHT).setCancelable(true).setCanceledOnTouchOutside(true)
				.setStyle(style).setShouldProperlySortButtons(false)
				.setButtonTextColor(Dialog.BUTTON_NEGATIVE, android.R.color.darker_gray)
				.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btnQuitWOSave), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						AnalyticsUtils.sendEvent(tracker, "Share", "2. ActionNegative", "2. User cancelled sharing");
						if (!stateSaved)
						{
							if (dialog != null) dialog.dismiss();
						}
					}
				}).setButtonTextColor(Dialog.BUTTON_POSITIVE, accentStyleId)
				.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						AnalyticsUtils.sendEvent(tracker, "Share", "2. ActionPositive", "2. User confirmed sharing");
						String name = style.getName();
						int quality = style.getQuality();
						// HD owners get 2000 px at quality 90 or below and keep -1 above it: a
						// quality of 75 exports at 2000, while 95 passes -1. Non-HD users keep
						// 400.
						if (hdExportOwned && quality <= 90) exportSize = 2000;
						startCompress(name.trim(), quality, exportSize, mode);
						if (!stateSaved)
						{
							if (dialog != null) dialog.dismiss();
						}
					}
				}).build().show(getSupportFragmentManager());
	}

	/**
	 * Upload mode first looks up or creates the Drive folder so driveFolderId is set when
	 * onCompressFinished starts the upload service. External cache is used when available,
	 * internal otherwise. A new export is not started while one is still running.
	 */
	void startCompress(String outputName, int quality, int maxSizeInPx, final int mode)
	{
		if (mode == 1)
		{
			findDriveFolder(connectionFragment.getDriveService(), "PictureCalendar");
		}
		File cacheDir = getExternalCacheDir();
		if (cacheDir == null) cacheDir = getCacheDir();
		if (compressFragment == null || !compressFragment.isRunning())
		{
			compressFragment = (ExportFragment) ExportFragment.newBuilder().setWidgetState(connectionFragment.getWidgetState()).setCacheDir(cacheDir.getAbsolutePath())
					.setCalPackageAction(mode).setZipName(outputName).setJpegQuality(quality).setMaxSizeInPx(maxSizeInPx).build();
			try
			{
				fragmentManager.beginTransaction().add(compressFragment, ExportFragment.TAG).commit();
			}
			catch (final IllegalStateException ise)
			{
				Log.e("AppWidgetConfigure", "Error adding Compress Fragment, Activity finishing.");
				AnalyticsUtils.sendException(tracker, "continueCompress(): Error adding Compress Task Fragment, SaveInstanceState has been called before.", false);
			}
		}
	}

	/**
	 * The payload is the prefix plus the current date and is stored in purchasePayload, where
	 * purchaseListener compares it; request code 10001 identifies this flow.
	 */
	protected void purchaseAdFree()
	{
		purchasePayload = "purchase_" + new Date();
		try
		{
			connectionFragment.getFileInfo().launchPurchaseFlow(this, "sku_ad_free", 10001, purchaseListener, purchasePayload);
		}
		catch (final IllegalStateException ise)
		{
			Log.e("AppWidgetConfigure", "Error launching Purchase Flow: " + ise.getMessage());
			reportException(ise, false);
			showDialogAndRestart(R.string.errorPurchaseAdFreeFailed, R.string.titlePurchaseResult);
		}
	}

	/**
	 * Same as purchaseAdFree with the HD SKU, request code 10002 and the purchase_HD_ prefix that
	 * purchaseListener uses to pick its error text.
	 */
	protected void purchaseHdExport()
	{
		purchasePayload = "purchase_HD_" + new Date();
		try
		{
			connectionFragment.getFileInfo().launchPurchaseFlow(this, "sku_hd_export", 10002, purchaseListener, purchasePayload);
		}
		catch (final IllegalStateException ise)
		{
			Log.e("AppWidgetConfigure", "Error launching Purchase Flow: " + ise.getMessage());
			reportException(ise, false);
			showDialogAndRestart(R.string.errorPurchaseHDExportFailed, R.string.titlePurchaseResult);
		}
		catch (final NullPointerException npe)
		{
			Log.e("AppWidgetConfigure", "Error launching Purchase Flow: " + npe.getMessage());
			reportException(npe, false);
			showDialogAndRestart(R.string.errorPurchaseHDExportFailed, R.string.titlePurchaseResult);
		}
	}

	/**
	 * The dialog button dismisses and recreates the activity, so new purchase flags reach the ads,
	 * the menus and the fragments built afterwards.
	 */
	private void showDialogAndRestart(final int msg, final int title)
	{
		showDialog(R.drawable.ic_launcher_ab, android.R.string.ok, msg, title, false, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();
				restartActivity();
			}
		});
	}

	/**
	 * Clears the default account and reconnects. Success marks the user signed out and refreshes
	 * the pages through getItemPosition; failure shows a generic Play services message.
	 */
	protected void revokeAccess()
	{
		connectionFragment.getGoogleApiClient().clearDefaultAccountAndReconnect().setResultCallback(new ResultCallback<Result>()
		{
			@Override
			public void onResult(final Result result)
			{
				onRevokeResult((Status) result);
			}

			public void onRevokeResult(final Status status)
			{
				if (!status.getStatus().isSuccess())
					showSnackbar(getString(R.string.common_google_play_services_unknown_issue), Snackbar.LENGTH_LONG);
				else
				{
					showSnackbar(getString(R.string.msgAccessRightsRevoked), Snackbar.LENGTH_LONG);
					signedIn = false;
					viewPager.getAdapter().notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Requires Play services; otherwise the platform error dialog is shown. An already connected
	 * client does nothing. If an earlier connection failure left a resolution, it is started with
	 * request code 9000; otherwise the client simply connects. The connection fragment's progress
	 * dialog stays up until the auth flow dismisses it.
	 */
	@Override
	public void signIn()
	{
		sendScreen(null);
		AnalyticsUtils.sendEvent(tracker, "SignIn", "1.Action", "1. User / App signs into Google");
		final int playServicesAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (playServicesAvailability == ConnectionResult.SUCCESS)
		{
			if (!connectionFragment.getGoogleApiClient().isConnected())
			{
				connectionFragment.getProgressDialog().show();
				if (connectionFragment.getConnectionResult() == null) connectionFragment.getGoogleApiClient().connect();
				else
				{
					try
					{
						connectionFragment.getConnectionResult().startResolutionForResult(this, 9000);
					}
					catch (final IntentSender.SendIntentException e)
					{
						reportException(e, false);
						connectionFragment.getGoogleApiClient().connect();
					}
				}
			}
		}
		else GooglePlayServicesUtil.getErrorDialog(playServicesAvailability, this, 0).show();
	}

	/**
	 * Disconnects only when connected, then clears both sign-in flags and refreshes the pages. The
	 * title and progress bar are reset in every case.
	 */
	public void signOut()
	{
		sendScreen(null);
		AnalyticsUtils.sendEvent(tracker, "SignOut", "1.Action", "1. User / App signs out of Google");
		if (connectionFragment.getGoogleApiClient().isConnected())
		{
			connectionFragment.getGoogleApiClient().disconnect();
			signedIn = false;
			connectedToGoogle = false;
			showSnackbar(getString(R.string.msgDisconnected), Snackbar.LENGTH_LONG);
			viewPager.getAdapter().notifyDataSetChanged();
		}
		resetTitle();
	}

	/**
	 * Marks state as saved before the super call so callbacks arriving during or after it skip
	 * fragment and dialog changes.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		stateSaved = true;
		try
		{
			super.onSaveInstanceState(outState);
		}
		catch (final IllegalArgumentException iae)
		{
			Log.e("AppWidgetConfigure", "Error saving instance state: " + iae.getMessage());
			reportException(iae, false);
		}
	}

	/**
	 * Prefers the edit fragment's callback path, which saves with its latest changes; when that
	 * fragment is not attached, the state held in the connection fragment is saved directly.
	 */
	protected void saveCalendar()
	{
		sendScreen(null);
		AnalyticsUtils.sendEvent(tracker, "Save", "1.Action", "1. User saves calendar");
		if (editFragment != null && editFragment.isAdded()) editFragment.notifyCallbacks(true);
		else saveWidgetConfig(true);
	}

	/**
	 * A resolvable failure starts its resolution and is stored, so a later signIn resolves it
	 * again instead of calling connect. An unresolvable one shows the error dialog and runs the
	 * failed-login path without storing the result.
	 */
	@Override
	public void onConnectionFailed(final ConnectionResult result)
	{
		if (result.hasResolution())
		{
			try
			{
				result.startResolutionForResult(this, 9000);
			}
			catch (final IntentSender.SendIntentException e)
			{
				reportException(e, false);
				connectionFragment.getGoogleApiClient().connect();
			}
		}
		else
		{
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
			onFolderResult(false);
			return;
		}
		connectionFragment.setConnectionResult(result);
	}

	/**
	 * Sign-in continues here: the account name feeds a Drive credential with three scopes and a
	 * REST Drive service stored on the fragment. findDriveFolder then leads to fetchDriveToken and
	 * onAuthSuccess.
	 */
	@Override
	public void onConnected(final Bundle connectionHint)
	{
		// We've resolved any connection errors.
		accountName = Plus.AccountApi.getAccountName(connectionFragment.getGoogleApiClient());
		driveCredential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(this, Arrays
						.asList(new String[] { "https://www.googleapis.com/auth/drive",
								"https://www.googleapis.com/auth/drive.metadata.readonly",
								"https://www.googleapis.com/auth/drive.install" }));
		driveCredential.setSelectedAccountName(accountName);
		connectionFragment.setCredential(driveCredential);
		connectionFragment.setDriveService(new com.google.api.services.drive.Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), driveCredential).setApplicationName(getString(R.string.drive_app_name)).setRootUrl(DriveHelper.getRootUrl(this)).build());
		findDriveFolder(connectionFragment.getDriveService(), "PictureCalendar");
	}

	@Override
	public void onConnectionSuspended(final int cause)
	{
		// Menus are rebuilt and the pages refreshed so the sign-out state shows; connectedToGoogle
		// is left as it was.
		supportInvalidateOptionsMenu();
		signedIn = false;
		showSnackbar(getString(R.string.msgDisconnected), Snackbar.LENGTH_LONG);
		viewPager.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Invalidates the cached token before requesting one, so getToken returns a fresh token. A
	 * user-recoverable error stores a null token but still counts as signed in; IO and
	 * unrecoverable auth errors are only logged and reported, and sign-in does not complete.
	 */
	protected void fetchDriveToken()
	{
		try
		{
			GoogleAuthUtil.invalidateToken(getApplicationContext(), connectionFragment.getAuthToken());
			final String token = GoogleAuthUtil.getToken(getApplicationContext(), accountName,
					"oauth2:https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.metadata.readonly https://www.googleapis.com/auth/drive.install");
			connectionFragment.setAuthToken(token);
			onAuthSuccess();
		}
		catch (final UserRecoverableAuthException e)
		{
			Log.w("AppWidgetConfigure", "UserRecoverableAuthException, no token retrieved");
			connectionFragment.setAuthToken(null);
			onAuthSuccess();
		}
		catch (final IOException transientException)
		{
			if (transientException.getMessage() != null) Log.i("AppWidgetConfigure", "transient error encountered: " + transientException.getMessage());
			reportException(transientException, false);
		}
		catch (final GoogleAuthException authEx)
		{
			if (authEx.getMessage() != null) Log.e("AppWidgetConfigure", "Unrecoverable authentication exception: " + authEx.getMessage(), authEx);
			reportException(authEx, false);
		}
	}

	/**
	 * Dismisses the connection progress dialog unless state is saved, marks the user signed in,
	 * refreshes the edit fragment and all pages, and rebuilds the menu. A Drive file waiting from
	 * an intent is offered for import last.
	 */
	void onAuthSuccess()
	{
		try
		{
			if (connectionFragment != null && connectionFragment.getProgressDialog() != null && !stateSaved)
				connectionFragment.getProgressDialog().dismiss();
		}
		catch (final IllegalArgumentException iae)
		{
			Log.w("AppWidgetConfigure", "IllegalArgumentException while dismissing dialog :" + iae.getMessage());
		}
		showSnackbar(String.format(getString(R.string.msgConnected), accountName), Snackbar.LENGTH_LONG);
		signedIn = true;
		if (viewPager != null && viewPager.getAdapter() != null)
		{
			if (editFragment != null) editFragment.refreshSignInState(true);
			viewPager.getAdapter().notifyDataSetChanged();
		}
		supportInvalidateOptionsMenu();
		if (driveResourceId != null) handleDriveResource();
	}

	/**
	 * Yes imports the waiting Drive file; No drops the id so it is not offered again.
	 */
	private void handleDriveResource()
	{
		showOverwriteConfirm(this, getSupportFragmentManager(), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				importFromDrive();
				if (dialog != null) dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				driveResourceId = null;
				if (dialog != null) dialog.dismiss();
			}
		});
	}

	/**
	 * The id is cleared before the network call, so a second auth success cannot import the same
	 * file twice. The metadata call blocks the calling thread, and onFileSelected starts the
	 * download.
	 */
	public void importFromDrive()
	{
		final String fileId = driveResourceId;
		driveResourceId = null;
		try
		{
			com.google.api.services.drive.model.File driveFile = getConnectionFragment().getDriveService().files().get(fileId).execute();
			importInProgress = false;
			this.onFileSelected(driveFile);
		}
		catch (final IOException ioe)
		{
			Log.e("AppWidgetConfigure", "Error getting File from intent file id: " + ioe.getMessage());
			this.showSnackbar(ioe.getMessage(), Snackbar.LENGTH_LONG);
			reportException(ioe, false);
		}
	}

	/**
	 * An OK result clears the stored connection result, so a later signIn connects instead of
	 * resolving again, and reconnects if needed. Any other result runs the failed-login path.
	 */
	protected void onDriveConnectionResult(final int resultCode)
	{
		if (resultCode == RESULT_OK)
		{
			connectionFragment.setConnectionResult(null);
			try
			{
				if (connectionFragment != null && connectionFragment.getProgressDialog() != null && !this.isFinishing() && !stateSaved)
					connectionFragment.getProgressDialog().dismiss();
			}
			catch (final IllegalArgumentException iae)
			{
				Log.w("AppWidgetConfigure", "Error dismissing connection dialog: " + iae.getMessage());
				reportException(iae, false);
			}
			if (!connectionFragment.getGoogleApiClient().isConnected())
			{
				connectionFragment.getGoogleApiClient().connect();
			}
		}
		else onFolderResult(false);
	}

	/**
	 * Applies the account picked in the chooser to the Drive credential and dismisses the
	 * connection progress dialog; a missing account name keeps the previous one.
	 */
	protected void onDriveAuthResult(final int resultCode, final Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			if (data != null && data.getExtras() != null)
			{
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) driveCredential.setSelectedAccountName(accountName);
				if (connectionFragment != null && connectionFragment.getProgressDialog() != null && !stateSaved)
					connectionFragment.getProgressDialog().dismiss();
			}
		}
	}

	/**
	 * An OK authorization only dismisses the progress dialog. Otherwise the account chooser opens
	 * with request code 7000, which leads to onDriveAuthResult.
	 */
	protected void onAuthorizationResult(final int resultCode)
	{
		if (resultCode == RESULT_OK)
		{
			Log.i("AppWidgetConfigure", "Request for Authorization ok.");
			if (connectionFragment != null && connectionFragment.getProgressDialog() != null && connectionFragment.getProgressDialog().getWindow() != null && !stateSaved)
				connectionFragment.getProgressDialog().dismiss();
		}
		else
		{
			Log.i("AppWidgetConfigure", "Issue request for Authorization ");
			if (driveCredential != null) startActivityForResult(driveCredential.newChooseAccountIntent(), 7000);
		}
	}

	/* End Drive Method handlers */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Purchase items need both a missing purchase and a live billing helper; the logout group
		// follows the client's connection state.
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.menu_purchase_adfree).setVisible(adFreeMenuVisible && !adFree && connectionFragment.getFileInfo() != null);
		menu.findItem(R.id.menu_purchase_hdexport).setVisible(hdExportMenuVisible && !hdExportOwned && connectionFragment.getFileInfo() != null);
		menu.setGroupVisible(R.id.group_logout, connectionFragment.getGoogleApiClient().isConnected());
		menu.findItem(R.id.menu_rate).setVisible(rateMenuVisible);
		menu.findItem(R.id.action_save).setEnabled(saveMenuEnabled);
		return true;
	}

	/* Google Drive Methods */
	void findDriveFolder(final com.google.api.services.drive.Drive drive, final String folderTitle)
	{
		// Up to five attempts to find the folder by title, creating it when none matches. Error
		// code 500 waits and retries; a user-recoverable auth error starts its intent (7001) and
		// stops; other IO errors stop at once. fetchDriveToken runs afterwards whether or not a
		// folder was found.
		int numberRetries = 0;
		boolean folderFound = false;
		com.google.api.services.drive.Drive.Files.List query = null;
		while (!folderFound && numberRetries < 5)
		{
			numberRetries++;
			try
			{
				query = drive.files().list();
				query.setQ("title='PictureCalendar' and trashed=false and mimeType='application/vnd.google-apps.folder'");
				com.google.api.services.drive.model.FileList fileList = query.execute();
				for (final com.google.api.services.drive.model.File driveFile : fileList.getItems())
					if (driveFile.getTitle().equals("PictureCalendar"))
					{
						folderFound = true;
						driveFolderId = driveFile.getId();
					}
				// create folder if it was not found
				if (!folderFound)
				{
					com.google.api.services.drive.model.File folder = DriveHelper.createFolder(connectionFragment.getDriveService(), "PictureCalendar", "Contains Picture Calendars", null);
					if (folder != null)
					{
						driveFolderId = folder.getId();
						folderFound = true;
					}
				}
			}
			catch (final com.google.api.client.googleapis.json.GoogleJsonResponseException gioe)
			{
				if (gioe.getDetails().getCode() == 500)
				{
					// Probably a server error, try again soon.
					final int waitTime = (int) (Math.pow(2, numberRetries) * 1000);
					try
					{
						// Backoff doubles each attempt: after attempt 1 the wait is 2000 ms plus
						// up to 1000 ms of random jitter, after attempt 3 it is 8000 ms plus
						// jitter. Sleeping blocks the calling thread.
						final int randomTime = (int) (waitTime + (Math.random() * 1000));
						Thread.sleep(randomTime);
					}
					catch (final InterruptedException ie)
					{
						Log.w("AppWidgetConfigure", "Auth: Drive: InterruptedException n = " + numberRetries + " " + ie.getMessage());
						ie.printStackTrace();
					}
				}
				else Log.w("AppWidgetConfigure", "Auth: Drive: JsonResponse error: " + gioe.getDetails().getMessage());
			}
			catch (final com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException recoverableException)
			{
				if (query != null) query.setPageToken(null);
				this.startActivityForResult(recoverableException.getIntent(), 7001);
				// Setting the counter to 5 ends the loop without marking the folder found.
				numberRetries = 5;
			}
			catch (final IOException ioe)
			{
				if (ioe.getMessage() != null)
				{
					Log.e("AppWidgetConfigure", "Auth: Drive: IOException: " + ioe.getMessage());
					ioe.printStackTrace();
				}
				reportException(ioe, false);
				numberRetries = 5;
			}
		}
		fetchDriveToken();
	}

	/**
	 * true continues to token fetching. false undoes the sign-in state in the title, the progress
	 * bar and the pages, and dismisses the connection dialog unless state is saved.
	 */
	protected void onFolderResult(final boolean result)
	{
		if (result) fetchDriveToken();
		else
		{
			try
			{
				Log.e("AppWidgetConfigure", "Error finding or creating drive folder, login failed.");
				signedIn = false;
				resetTitle();
				if (viewPager != null && viewPager.getAdapter() != null) viewPager.getAdapter().notifyDataSetChanged();
				if (!stateSaved) connectionFragment.getProgressDialog().dismiss();
			}
			catch (final IllegalArgumentException iae)
			{
				Log.w("AppWidgetConfigure", "Error dismissing connection dialog: " + iae.getMessage());
				reportException(iae, false);
			}
		}
	}

	@Override
	protected void onResume()
	{
		try
		{
			// Requesting storage here means a permission revoked while paused is asked for again.
			// stateSaved is cleared after the try so dialogs work again even if the super call
			// failed.
			super.onResume();
			requestStoragePermission();
		}
		catch (final NullPointerException npe)
		{
			Log.e("AppWidgetConfigure", "Error resuming App, NullPointerException");
			reportException(npe, false);
		}
		stateSaved = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Resets the shared progress fields to an indeterminate cancelable dialog; onCompressProgress
	 * later switches it to a 0 to 100 scale.
	 */
	@Override
	public void onCompressStarted()
	{
		AnalyticsUtils.sendEvent(tracker, "Compress", "2. Start", "2. Compress task starts");
		dialogMessage = getString(R.string.msgCreateCalPackage);
		dialogTitle = getString(R.string.msgCreateCalPackage);
		progressMode = 1;
		progressMax = progressValue = 0;
		progressCancelable = true;
		updateProgressDialog();
	}

	@Override
	public void onCompressProgress(final int progress)
	{
		// Progress can arrive before a dialog exists, for example after recreation, so the started
		// path builds one first.
		if (progressDialog == null)
		{
			onCompressStarted();
		}
		final ProgressStyle progressStyle = (ProgressStyle) progressDialog.getStyle();
		progressStyle.setIndeterminate(false);
		progressStyle.setMax(100);
		progressStyle.setProgress(progress);
	}

	@Override
	public void onCompressCancelled()
	{
		AnalyticsUtils.sendEvent(tracker, "Compress", "2. ActionNegative", "2. User cancelled compress task");
		removeCompressTask();
	}

	/**
	 * The fragment is removed only while the activity is alive, because a commit during teardown
	 * throws. The counter and the field are cleared whatever the outcome, so the next export
	 * starts fresh.
	 */
	private void removeCompressTask()
	{
		try
		{
			if (isActivityAlive() && compressFragment != null && compressFragment.isAdded() && fragmentManager != null) fragmentManager.beginTransaction()
					.remove(compressFragment).commit();
			progressDialog.dismiss();
		}
		catch (final IllegalStateException ise)
		{
			reportException(ise, false);
			Log.w("AppWidgetConfigure", "Error removing Compress Task Fragment.");
		}
		progressValue = 0;
		compressFragment = null;
	}

	/**
	 * Removes the task first. Action 0 shares the package file through a chooser as
	 * application/piccal; action 1 starts the upload service with the file, account, Drive folder
	 * id and thumbnail; any other action is logged. A null path only shows an error.
	 */
	@Override
	public void onCompressFinished(String packagePath, final String thumbnailPath, final int action)
	{
		AnalyticsUtils.sendEvent(tracker, "Compress", "3. Successful", "3. Compress successful, Upload starts");
		removeCompressTask();
		if (packagePath != null)
		{
			showSnackbar(getString(R.string.msg_cal_package_created), Snackbar.LENGTH_LONG);
			final Intent intent = new Intent();
			switch (action)
			{
				case 0:
					final File file = new File(packagePath);
					if (file != null && file.exists())
					{
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("application/piccal");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						startActivity(Intent.createChooser(intent, getResources().getText(R.string.titleShare)));
					}
					else Log.w("AppWidgetConfigure", "Error sharing file, File null or does not exist with path " + packagePath);
					break;
				case 1:
					// start upload service
					intent.setPackage("de.quanolin.android.picturecalendar");
					intent.putExtra("EXTRA_FILENAME", packagePath);
					intent.putExtra("EXTRA_ACCOUNTNAME", accountName);
					intent.putExtra("EXTRA_PARENTID", driveFolderId);
					intent.putExtra("EXTRA_THUMBNAILPATH", thumbnailPath);
					intent.setAction("INTENT_ACTION_UPLOAD_FILE");
					startService(intent);
					break;
				default:
					Log.w("AppWidgetConfigure", "Invalid Calendar Package action caught: " + action);
					break;
			}
		}
		else showSnackbar(getString(R.string.errorCreatingPackage), Snackbar.LENGTH_LONG);
	}

	@Override
	public void onFragmentReady(final MonthPaletteFragment fragment)
	{
		// The connection fragment reports itself here when ready, replacing the instance found in
		// setupConnectionFragment.
		connectionFragment = fragment;
	}

	public String getFilePath()
	{
		return filePath;
	}

	@Override
	public void setFilePath(final String filePath)
	{
		this.filePath = filePath;
	}

	/**
	 * A null Drive file shows an ellipsis instead of a name. Setting the kBytes suffix switches
	 * the dialog out of percentage mode until a finished callback clears it.
	 */
	@Override
	public void onDriveDownloadStarted(final com.google.api.services.drive.model.File driveFile)
	{
		final String fileName = (driveFile != null) ? (DriveHelper.getFileName(driveFile)) : ("...");
		dialogTitle = getString(R.string.msgDownloadCalendarTitle);
		dialogMessage = String.format(getString(R.string.msgDownloadCalendar), fileName);
		progressMode = 1;
		progressValue = 0;
		progressMax = 0;
		progressCancelable = true;
		progressSuffix = "kBytes";
		updateProgressDialog();
	}

	/**
	 * Sizes are shown in kilobytes with integer division before rounding: 250000 bytes of a
	 * 1000000-byte file gives 244 of 976. Updates with an unknown size of 0 or without a dialog
	 * are ignored.
	 */
	@Override
	public void onDriveDownloadProgress(final long numBytes, final long fileSize)
	{
		if (progressDialog != null && fileSize > 0)
		{
			int max = Math.round(fileSize / 1024);
			int current = Math.round(numBytes / 1024);
			ProgressStyle progressStyle = (ProgressStyle) progressDialog.getStyle();
			progressMax = max;
			progressValue = (int) Math.floor(current);
			progressStyle.setIndeterminate(false);
			progressStyle.setMax(progressMax);
			progressStyle.setProgress(progressValue);
		}
	}

	/**
	 * Also the cleanup step for a successful download. The field is cleared even when the fragment
	 * could not be removed.
	 */
	@Override
	public void onDriveDownloadCancelled()
	{
		try
		{
			if (importDriveFragment != null && importDriveFragment.isAdded())
			{
				fragmentManager.beginTransaction().remove(importDriveFragment).commit();
				if (progressDialog != null) progressDialog.dismiss();
			}
		}
		catch (final IllegalStateException ise)
		{
			Log.e("AppWidgetConfigure", "Error cancelling Import from Drive Fragment, Activity finishing.");
			AnalyticsUtils.sendException(tracker, "onDriveDownloadCancelled(): Error cancelling Drive Download Task Fragment, SaveInstanceState has been called before.", false);
		}
		importDriveFragment = null;
	}

	/**
	 * Reuses the cancel path to remove the task and dismiss its dialog, clears the suffix so
	 * extraction shows percentages, then extracts the archive.
	 */
	@Override
	public void onDriveDownloadFinished(final File archiveFile)
	{
		onDriveDownloadCancelled();
		progressSuffix = null;
		extractCalendarPackage(archiveFile);
	}

	/**
	 * Marks a download import, so the extractor deletes the archive afterwards. The task fragment
	 * is added through the weakly referenced activity's manager; a commit after state save is only
	 * reported.
	 */
	@Override
	public void onFileSelected(final com.google.api.services.drive.model.File driveFile)
	{
		importInProgress = true;
		File cacheDir = getExternalCacheDir();
		if (cacheDir == null) cacheDir = getCacheDir();
		importDriveFragment = (AccountCacheFragment) AccountCacheFragment.newBuilder().setCacheDir(cacheDir).setAccountName(accountName).build();
		importDriveFragment.setDriveFile(driveFile);
		try
		{
			configActivityRef.get().getSupportFragmentManager().beginTransaction().add(importDriveFragment, AccountCacheFragment.TAG).commit();
		}
		catch (final IllegalStateException ise)
		{
			Log.e("AppWidgetConfigure", "Error adding Import from Drive Fragment, Activity finishing.");
			tracker.send(new HitBuilders.ExceptionBuilder().setDescription("doImportFromDrive(): Error adding Drive Download Task Fragment, SaveInstanceState has been called before.").setFatal(false).build());
		}
	}

	/**
	 * A null label reports the screen of the active tab. Tabs outside 0 to 2 and a missing tracker
	 * leave the screen name unchanged.
	 */
	@Override
	public void sendScreen(String screenLabel)
	{
		if (tracker != null)
		{
			if (screenLabel != null) tracker.setScreenName(screenLabel);
			else switch (activeTab)
			{
				case 0:
					tracker.setScreenName("Library");
					break;
				case 1:
					tracker.setScreenName("Current Calendar");
					break;
				case 2:
					tracker.setScreenName("Settings");
					break;
			}
		}
	}

	/**
	 * Confirms before overwriting the current calendar. Yes starts the provider copy; No drops
	 * providerUri so it is not offered again.
	 */
	private void confirmProviderImport()
	{
		sendScreen(null);
		AnalyticsUtils.sendEvent(tracker, "Provider Import", "1. Dialog", "1. Confirm Import");
		showOverwriteConfirm(this, getSupportFragmentManager(), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				AnalyticsUtils.sendEvent(tracker, "Provider Import", "2. ActionPositive", "2. Confirmed Import");
				importFromProvider(providerUri);
				if (dialog != null) dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				providerUri = null;
				AnalyticsUtils.sendEvent(tracker, "Provider Import", "2. ActionNegative", "2. Cancelled Import");
				if (dialog != null) dialog.dismiss();
			}
		});
	}

	/**
	 * Clears providerUri before starting the copy so setupAds or a new intent cannot offer it
	 * again while the task runs.
	 */
	protected void importFromProvider(final Uri contentUri)
	{
		importInProgress = true;
		providerUri = null;
		File cacheDir = getExternalCacheDir();
		if (cacheDir == null) cacheDir = getCacheDir();
		importProviderFragment = (AttachmentDownloadArgsFragment) AttachmentDownloadArgsFragment.newBuilder().setCacheDir(cacheDir).setAttachmentUri(contentUri).build();
		try
		{
			configActivityRef.get().getSupportFragmentManager().beginTransaction().add(importProviderFragment, AttachmentDownloadArgsFragment.TAG).commit();
		}
		catch (final IllegalStateException ise)
		{
			Log.e("AppWidgetConfigure", "Error adding Download from Content Provider Fragment, Activity finishing.");
			tracker.send(new HitBuilders.ExceptionBuilder().setDescription("doImportFromContentProvider(): Error adding Attachment Download Task Fragment, SaveInstanceState has been called before.").setFatal(false).build());
		}
	}

	/**
	 * Static so it can be called with any context and fragment manager. The accent color comes
	 * from the static field set in onCreate.
	 */
	public static void showOverwriteConfirm(final Context context, final FragmentManager fragmentManager, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener negativeListener)
	{
		PostOffice.newMail(context).setTitle(context.getString(R.string.dialogImportAndOverwriteCalTitle))
				.setMessage(context.getString(R.string.dialogImportAndOverwriteCalMessage))
				.setIcon(R.drawable.alerts_and_states_warning).setDesign(Design.MATERIAL_LIGHT)
				.setCancelable(true).setCanceledOnTouchOutside(true).setShouldProperlySortButtons(false)
				.setButtonTextColor(Dialog.BUTTON_NEGATIVE, android.R.color.darker_gray)
				.setButton(Dialog.BUTTON_NEGATIVE, context.getString(android.R.string.no), negativeListener)
				.setButtonTextColor(Dialog.BUTTON_POSITIVE, accentStyleId)
				.setButton(Dialog.BUTTON_POSITIVE, context.getString(android.R.string.yes), listener).build().show(fragmentManager);
	}

	/**
	 * Same confirm flow for a web link. Yes starts the download of webUri; No clears it.
	 */
	private void confirmWebImport()
	{
		AnalyticsUtils.sendEvent(tracker, "Web Import", "1. Dialog", "1. Confirm Import");
		showOverwriteConfirm(this, getSupportFragmentManager(), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				AnalyticsUtils.sendEvent(tracker, "Web Import", "2. ActionPositive", "2. Confirmed Import");
				importFromWeb(webUri);
				if (dialog != null) dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				webUri = null;
				AnalyticsUtils.sendEvent(tracker, "Web Import", "2. ActionNegative", "2. Canceled Import");
				if (dialog != null) dialog.dismiss();
			}
		});
	}

	/**
	 * A null archive is reported and only shows an error. Otherwise the extractor is told to
	 * delete the archive when it came from a download, and is added as a tagged fragment.
	 */
	public void extractCalendarPackage(final File archiveFile)
	{
		if (archiveFile != null)
		{
			showSnackbar(getString(R.string.msgCalendarPackageDownloadFinished), Snackbar.LENGTH_LONG);
			extractFragment = (ArchiveImportFragment) ArchiveImportFragment.builder().deleteArchiveFile(importInProgress).build();
			extractFragment.setArchiveFile(archiveFile);
			try
			{
				fragmentManager.beginTransaction().add(extractFragment, ArchiveImportFragment.TAG).commit();
			}
			catch (final IllegalStateException ise)
			{
				Log.e("AppWidgetConfigure", "Error adding Extract Fragment, Activity finishing.");
				tracker.send(new HitBuilders.ExceptionBuilder().setDescription("doExtractCalendarPackage(): Error adding Extract Task Fragment, SaveInstanceState has been called before.").setFatal(false).build());
			}
		}
		else
		{
			tracker.send(new HitBuilders.ExceptionBuilder().setDescription("doExtractCalendarPackage(): Error extracting Package, archiveFile NULL ").setFatal(false).build());
			showSnackbar(getString(R.string.errorDownloadingCalendarPackage), Snackbar.LENGTH_LONG);
		}
	}

	/**
	 * Converts the URI to a file and clears fileUri before asking, so setupAds cannot offer it
	 * twice. The intent is set to null here, and importInProgress is false so the user's file
	 * survives extraction.
	 */
	private void confirmFileImport(final Uri uri)
	{
		AnalyticsUtils.sendEvent(tracker, "File Import", "1. Dialog", "1. Confirm Import from File");
		importInProgress = false;
		importFile = new File(uri.getPath());
		fileUri = null;
		setIntent(null);
		PictureCalendarActivity.showOverwriteConfirm(this, getSupportFragmentManager(), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				AnalyticsUtils.sendEvent(tracker, "File Import", "2. ActionPositive", "2. ActionPositive");
				extractCalendarPackage(importFile);
				if (dialog != null) dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				AnalyticsUtils.sendEvent(tracker, "File Import", "2. ActionNegative", "2. Cancelled Import");
				if (dialog != null) dialog.dismiss();
			}
		});
	}

	/**
	 * Sets up a determinate 0 to 100 dialog named after the archive. A missing archive file is
	 * reported and gets no dialog.
	 */
	@Override
	public void onExtractStarted(final File archiveFile)
	{
		if (archiveFile != null && archiveFile.exists())
		{
			AnalyticsUtils.sendEvent(tracker, "Extract", "3. Start", "3. Starting Package Extraction");
			dialogTitle = getString(R.string.msgExtractCalendarPackageTitle);
			progressValue = 0;
			dialogMessage = getString(R.string.msgExtractCalendarPackage) + ": " + archiveFile.getName();
			progressMode = 1;
			progressMax = 100;
			progressCancelable = true;
			updateProgressDialog();
		}
		else
		{
			AnalyticsUtils.sendEvent(tracker, "Extract", "3. Fail", "3. Calendar Package File invalid or missing.");
			showSnackbar(getString(R.string.errorDownloadingCalendarPackage), Snackbar.LENGTH_LONG);
		}
	}

	/**
	 * Ignored while no dialog exists; the max of 100 was set in onExtractStarted.
	 */
	@Override
	public void onExtractProgress(final int progress)
	{
		if (progressDialog != null)
		{
			final ProgressStyle progressStyle = (ProgressStyle) progressDialog.getStyle();
			progressStyle.setIndeterminate(false);
			progressStyle.setProgress(progress);
		}
	}

	@Override
	public void onExtractCancelled()
	{
		AnalyticsUtils.sendEvent(tracker, "Extract", "4. Cancel", "4. User cancelled Extraction");
		removeExtractTask();
	}

	/**
	 * On success the extracted picture paths, and captions when present, replace those in the
	 * shared widget state. The pager then jumps to the calendar tab and is refreshed, and the
	 * config is saved without restarting. Import statistics are shown either way.
	 */
	@Override
	public void onExtractFinished(final String[] mainPicturesPaths, final String[] mainPictureCaptions, final boolean settingsImported, final int picturesImported, final int captionsImported)
	{
		AnalyticsUtils.sendEvent(tracker, "Extract", "4. Success", "4. Package extracted successfully");
		removeExtractTask();
		if (mainPicturesPaths != null)
		{
			// update config in fragment
			if (connectionFragment != null && connectionFragment.getWidgetState() != null)
			{
				connectionFragment.getWidgetState().setMainPicturesPaths(mainPicturesPaths);
				if (mainPictureCaptions != null) connectionFragment.getWidgetState().setMainPictureCaptions(mainPictureCaptions);
			}
			if (viewPager != null)
			{
				tabIndicator.setCurrentItem(1);
				activeTab = 1;
				if (viewPager.getAdapter() != null) viewPager.getAdapter().notifyDataSetChanged();
			}
			saveWidgetConfig(false);
		}
		showImportStatistics(picturesImported, captionsImported, settingsImported);
	}

	/**
	 * Same rules as the other removers: remove only while alive and added, dismiss the dialog, and
	 * always clear the field.
	 */
	private void removeExtractTask()
	{
		try
		{
			if (isActivityAlive() && fragmentManager != null && extractFragment != null && extractFragment.isAdded())
			{
				fragmentManager.beginTransaction()
						.remove(extractFragment)
						.commit();
				if (progressDialog != null) progressDialog.dismiss();
			}
		}
		catch (final IllegalStateException ise)
		{
			reportException(ise, false);
			Log.w("AppWidgetConfigure", "Error removing Extraction Task Fragment.");
		}
		extractFragment = null;
	}

	@SuppressLint("StringFormatMatches")
	protected void showImportStatistics(final int picturesImported, final int captionsImported, final boolean settingsImported)
	{
		final String settingsImportedText = settingsImported ? getString(android.R.string.yes) : getString(android.R.string.no);
		showSnackbar(String.format(getString(R.string.msgImportStatistics), picturesImported, captionsImported, settingsImportedText), Snackbar.LENGTH_LONG);
	}

	/**
	 * Anchored to snackbarContainer, which must be bound before any message is shown.
	 */
	protected void showSnackbar(final String message, final int duration)
	{
		Snackbar.make(snackbarContainer, message, duration).show();
	}

	protected void showToast(final String message, final int duration)
	{
		final Toast toast = Toast.makeText(getApplicationContext(), message, duration);
		toast.show();
	}

	/**
	 * Writes the shared widget state through the content provider, then resets its widget id to 0.
	 * With restart set, the widget id becomes the activity result. Then either the widgets restart
	 * and the activity finishes, or a dialog explains that no widget is on the home screen and
	 * finishes when its button is pressed.
	 */
	@Override
	public void saveWidgetConfig(final boolean restart)
	{
		final SharedPreferences prefs = getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE);
		contentProvider.saveConfig(getContentResolver(), widgetType, connectionFragment.getWidgetState());
		if (connectionFragment != null && connectionFragment.getWidgetState() != null)
			connectionFragment.getWidgetState().setIdWidget(0);
		if (restart)
		{
			final Intent intent = new Intent();
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { getWidgetId() });
			setResult(RESULT_OK, intent);
			if (prefs.getBoolean("PREFS_WIDGET_ACTIVE", false))
			{
				showToast(getString(R.string.msgSavingConfigRestartingService), Toast.LENGTH_SHORT);
				restartWidgets();
				this.finish();
			}
			else showDialog(R.drawable.alerts_and_states_warning, R.string.btnSave, R.string.msgNoWidgetOnHomeScreen, R.string.msgNoWidgetOnHomeScreenTitle, false, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					showToast(getString(R.string.msgSavingConfig), Toast.LENGTH_SHORT);
					finish();
				}
			});
		}
	}

	/**
	 * Starts the update service, then broadcasts the restart action restricted to this package so
	 * the running service reloads the saved configuration.
	 */
	public void restartWidgets()
	{
		// start new update widget service
		final Intent mUpdateWidgetServiceIntent = new Intent(getApplicationContext(), UpdateWidgetService.class);
		getApplicationContext().startService(mUpdateWidgetServiceIntent);
		// force a restart of update widget service, calling the stop service
		// action
		final Intent stopServiceIntent = new Intent();
		stopServiceIntent.setPackage("de.quanolin.android.picturecalendar");
		stopServiceIntent.setAction("de.quanolin.android.picturecalendar.ACTION_RESTART_SERVICE");
		sendBroadcast(stopServiceIntent);
	}

	/**
	 * Marks a download import, clears webUri so it is not offered again, and adds a web download
	 * task that writes into the external or internal cache directory.
	 */
	public void importFromWeb(final Uri uri)
	{
		importInProgress = true;
		webUri = null;
		File cacheDir = getExternalCacheDir();
		if (cacheDir == null) cacheDir = getCacheDir();
		importWebFragment = (WebImportFragment) WebImportFragment.newBuilder().setCacheDir(cacheDir).setDownloadUri(uri).build();
		try
		{
			configActivityRef.get().getSupportFragmentManager().beginTransaction().add(importWebFragment, WebImportFragment.TAG).commit();
		}
		catch (final IllegalStateException ise)
		{
			Log.e("AppWidgetConfigure", "Error adding Import from Web Fragment, Activity finishing.");
			tracker.send(new HitBuilders.ExceptionBuilder().setDescription("doImportFromWeb(): Error adding Web Download Task Fragment, SaveInstanceState has been called before.").setFatal(false).build());
		}
	}

	/**
	 * Uses the URI's last path segment as the shown name and switches the dialog to kilobyte
	 * units.
	 */
	@Override
	public void onWebDownloadStarted(final Uri uri)
	{
		final String fileName = (uri != null) ? (uri.getLastPathSegment()) : ("...");
		AnalyticsUtils.sendEvent(tracker, "Web Import", "3. Start", "3. Starting Web Download");
		dialogTitle = getString(R.string.msgDownloadCalendarTitle);
		dialogMessage = String.format(getString(R.string.msgDownloadCalendar), fileName);
		progressMode = 1;
		progressValue = 0;
		progressMax = 0;
		progressCancelable = true;
		progressSuffix = "kBytes";
		updateProgressDialog();
	}

	/**
	 * Same kilobyte conversion as the Drive download: 512000 of 1024000 bytes shows 500 of 1000.
	 */
	@Override
	public void onBytesTransferred(final long numBytes, final long fileSize)
	{
		if (progressDialog != null && fileSize > 0)
		{
			progressMax = Math.round(fileSize / 1024);
			progressValue = Math.round(numBytes / 1024);
			ProgressStyle progressStyle = (ProgressStyle) progressDialog.getStyle();
			progressStyle.setIndeterminate(false);
			progressStyle.setMax(progressMax);
			progressStyle.setProgress(progressValue);
		}
	}

	@Override
	public void onDownloadAborted()
	{
		AnalyticsUtils.sendEvent(tracker, "Web Import", "4. Cancelled", "4. Web Download Cancelled");
		removeWebTask();
	}

	/**
	 * Removes the download task, clears the suffix so extraction shows percentages, and passes the
	 * saved archive to extraction.
	 */
	@Override
	public void onFileSaved(final File archiveFile)
	{
		AnalyticsUtils.sendEvent(tracker, "Web Import", "4. Success", "4. Web Download Successful");
		removeWebTask();
		progressSuffix = null;
		extractCalendarPackage(archiveFile);
	}

	/**
	 * Same rules as the other removers: remove only while alive and added, dismiss the dialog, and
	 * always clear the field.
	 */
	private void removeWebTask()
	{
		try
		{
			if (importWebFragment != null && importWebFragment.isAdded()
					&& fragmentManager != null && isActivityAlive())
			{
				fragmentManager.beginTransaction().remove(importWebFragment)
						.commit();
				if (progressDialog != null) progressDialog.dismiss();
			}
		}
		catch (final IllegalStateException ise)
		{
			reportException(ise, false);
			Log.w("AppWidgetConfigure", "Error removing Web Download Task Fragment.");
		}
		importWebFragment = null;
	}

	/**
	 * Checks as much as the API level allows: isDestroyed needs JELLY_BEAN_MR1,
	 * isChangingConfigurations needs HONEYCOMB, and older levels only check isFinishing.
	 */
	private boolean isActivityAlive()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return !(isFinishing() || isChangingConfigurations() || isDestroyed());
		}
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) return !(isFinishing() || isChangingConfigurations());
		else return !isFinishing();
	}

	/**
	 * Provider copies report no byte counts, so the dialog stays indeterminate; progressMode 0
	 * differs from the download modes.
	 */
	@Override
	public void onDownloadStarted(final Uri uri)
	{
		AnalyticsUtils.sendEvent(tracker, "Provider Import", "3. Start", "3. Starting Background Fragment Task");
		dialogTitle = getString(R.string.msgAttachmentDownloadTitle);
		dialogMessage = getString(R.string.msgAttachmentDownload);
		progressMode = 0;
		progressCancelable = true;
		updateProgressDialog();
	}

	/**
	 * Intentionally empty: the provider copy's dialog stays indeterminate.
	 */
	@Override
	public void onDownloadProgress(final int progress, final int max)
	{
	}

	@Override
	public void onDownloadCancelled()
	{
		AnalyticsUtils.sendEvent(tracker, "Provider Import", "4. Cancelled", "4. User cancelled Download");
		removeProviderTask();
	}

	@Override
	public void onDownloadFinished(final File archiveFile)
	{
		AnalyticsUtils.sendEvent(tracker, "Provider Import", "4. Success", "4. Download sucessfully finished");
		removeProviderTask();
		progressSuffix = null;
		extractCalendarPackage(archiveFile);
	}

	/**
	 * Same rules as the other removers: remove only while alive and added, dismiss the dialog, and
	 * always clear the field.
	 */
	private void removeProviderTask()
	{
		try
		{
			if (isActivityAlive() && importProviderFragment != null && importProviderFragment.isAdded() && fragmentManager != null)
			{
				fragmentManager.beginTransaction()
						.remove(importProviderFragment)
						.commit();
				if (progressDialog != null) progressDialog.dismiss();
			}
		}
		catch (final IllegalStateException ise)
		{
			reportException(ise, false);
			Log.w("AppWidgetConfigure", "Error removing Download Task Fragment.");
		}
		importProviderFragment = null;
	}

	/**
	 * Restores the app title and hides the progress bar that showProgress made visible.
	 */
	public void resetTitle()
	{
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(getString(R.string.title_activity_app_widget_configure));
		}
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * A null title keeps the current one. The bar becomes visible as the 250 ms fade-in starts, so
	 * it never flashes at full opacity.
	 */
	public void showProgress(String title)
	{
		if (getSupportActionBar() != null && title != null)
		{
			getSupportActionBar().setTitle(title);
		}
		com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn).duration(250L).withListener(new com.nineoldandroids.animation.Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(final com.nineoldandroids.animation.Animator animation)
			{
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(final com.nineoldandroids.animation.Animator animation)
			{
			}

			@Override
			public void onAnimationCancel(final com.nineoldandroids.animation.Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(final com.nineoldandroids.animation.Animator animation)
			{
			}
		}).playOn(progressBar);
	}

	@Override
	public void onConnectionStateUpdated()
	{
		supportInvalidateOptionsMenu();
	}

	/**
	 * Creates the tracker from its XML config and applies the user's analytics preference as an
	 * app-wide opt-out; analytics stays on when the preference is unset.
	 */
	protected void setupAnalytics()
	{
		// Obtain the shared Tracker instance.
		final GoogleAnalytics instance = GoogleAnalytics.getInstance(this);
		tracker = instance.newTracker(R.xml.global_tracker);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		analyticsEnabled = prefs.getBoolean("pref_enable_analytics", true);
		instance.setAppOptOut(!analyticsEnabled);
	}

	@Override
	public void sendEvent(String category, String action, String label)
	{
		AnalyticsUtils.sendEvent(tracker, category, action, label);
	}

	@Override
	public void onEditFragmentReady(final MonthConfigureFragment fragment)
	{
		editFragment = fragment;
	}

	@Override
	public void onLibraryFragmentReady(final ParallaxCalendarLibraryFragment fragment)
	{
		libraryFragment = fragment;
	}

	/**
	 * First-start help dialog. The dismiss button fades out a hidden text view and closes when the
	 * fade ends or is cancelled. Tapping the sample picture scrolls the edit fragment to the first
	 * image. Each sample calendar thumbnail starts a web import of the matching package. Layout
	 * params are set after show, once the dialog window exists, to make it full width.
	 */
	@Override
	public void showCoachMarks()
	{
		final Dialog coachDialog = new Dialog(this);
		coachDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_floating_material_light)));
		coachDialog.setTitle(getString(R.string.btnNewCal));
		coachDialog.setContentView(R.layout.coach_mark_current_cal);
		coachDialog.setCanceledOnTouchOutside(true);
		((Button) coachDialog.findViewById(R.id.btnCoachCurrentCalDismiss)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				final TextView coachView = (TextView) view.getRootView().findViewById(R.id.tvInvisible);
				final TypedValue outValue = new TypedValue();
				// fade out coach marks
				if (coachView != null) com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeOut).duration(
						getResources().getInteger(R.integer.ripple_duration)).withListener(new com.nineoldandroids.animation.Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(final com.nineoldandroids.animation.Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(final com.nineoldandroids.animation.Animator animation)
					{
						if (!stateSaved && coachDialog != null) coachDialog.dismiss();
					}

					@Override
					public void onAnimationCancel(final com.nineoldandroids.animation.Animator animation)
					{
						if (!stateSaved && coachDialog != null) coachDialog.dismiss();
					}

					@Override
					public void onAnimationRepeat(final com.nineoldandroids.animation.Animator animation)
					{
					}
				})
						.playOn(coachView);
			}
		});
		((TextView) coachDialog.findViewById(R.id.tvHintPickPicture)).setText(getString(R.string.coachHintPicPicture) + "\n" + getString(R.string.coachHintPicSwap));
		((EditText) coachDialog.findViewById(R.id.edCaption)).setEnabled(false);
		coachDialog.findViewById(R.id.incPicWithCaption).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				if (editFragment != null) editFragment.scrollToTag("img0_0");
				if (!stateSaved) coachDialog.dismiss();
			}
		});
		final ImageView ivCoachDownload1 = ((ImageView) coachDialog.findViewById(R.id.ivCoachCalendarDownload1));
		imageLoader.id(ivCoachDownload1).image("http://calendars.example/picturecalendar/calendar1.jpg").animate(R.anim.fade_in);
		ivCoachDownload1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				if (!stateSaved) coachDialog.dismiss();
				final Uri.Builder uriBuilder = new Uri.Builder();
				webUri = uriBuilder.scheme("http").authority("calendars.example").appendPath("picturecalendar").appendPath("calendar1.piccal").build();
				importFromWeb(webUri);
			}
		});
		final ImageView ivCoachDownload2 = ((ImageView) coachDialog.findViewById(R.id.ivCoachCalendarDownload2));
		imageLoader.id(ivCoachDownload2).image("http://calendars.example/picturecalendar/calendar2.jpg").animate(R.anim.fade_in);
		ivCoachDownload2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				if (!stateSaved) coachDialog.dismiss();
				final Uri.Builder uriBuilder = new Uri.Builder();
				webUri = uriBuilder.scheme("http").authority("calendars.example").appendPath("picturecalendar").appendPath("calendar2.piccal").build();
				importFromWeb(webUri);
			}
		});
		((TextView) coachDialog.findViewById(R.id.tvCaption)).setText(DateUtils.getMonthString(0, DateUtils.LENGTH_LONG));
		coachDialog.show();
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		Window window = coachDialog.getWindow();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
	}

	public int getActiveTab()
	{
		return activeTab;
	}

	/**
	 * Only the exception message is sent to analytics, so exceptions without a message are
	 * reported with a null description.
	 */
	@Override
	public void reportException(final Exception e, final boolean catchIssue)
	{
		AnalyticsUtils.sendException(tracker, e.getMessage(), catchIssue);
	}

	/**
	 * From HONEYCOMB on, the activity is recreated, but only while it still has an intent. Older
	 * versions finish and restart with the current intent, or with a fresh one targeting
	 * AppWidgetConfigure_.
	 */
	private void restartActivity()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			if (getIntent() != null) this.recreate();
		}
		else
		{
			Intent intent = getIntent();
			if (intent == null)
			{
				intent = new Intent();
				intent.setClass(this, AppWidgetConfigure_.class);
			}
			finish();
			startActivity(intent);
		}
	}

	/**
	 * Returns V followed by the package version name; if the package lookup fails, the lookup
	 * error is reported and the result is V -.
	 */
	public String getAppVersion()
	{
		String versionName = "-";
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			reportException(e, false);
		}
		return "V " + versionName;
	}

	/**
	 * Pages are built on demand and stored in the activity's fields as they are created, so the
	 * activity always talks to the current instances. It also tracks page changes to move scroll
	 * listeners.
	 */
	public class PicCalPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
	{
		public PicCalPagerAdapter(final FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(final int position)
		{
			switch (position)
			{
				case 0:
					libraryFragment = (ParallaxCalendarLibraryFragment) ParallaxCalendarLibraryFragment.newBuilder().build();
					return libraryFragment;
				case 1:
					// The edit page gets the adFree flag at build time, which is why purchases end
					// in an activity restart.
					editFragment = (MonthConfigureFragment) MonthConfigureFragment.builder().adFree(adFree).build();
					return editFragment;
				case 2:
					// The settings page chooses its XML by whether calendar read permission was
					// granted.
					settingsFragment = calendarReadPermission ? SettingsPreferenceFragment.newInstance(R.xml.settings)
							: SettingsPreferenceFragment.newInstance(R.xml.settings_no_calendar_read);
					return settingsFragment;
				default:
					Log.w("AppWidgetConfigure", "PicCalPagerAdapter.getItem(): Shouldn't get here, wrong Item id: " + position);
					return editFragment;
			}
		}

		@Override
		public void onPageScrollStateChanged(final int state)
		{
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
		{
		}

		// Invoked when a new page is Selected
		@Override
		public void onPageSelected(final int position)
		{
			// Removes the scroll listener from the page being left before activeTab changes, then
			// adds it to the newly selected page; the settings page has none.
			switch (activeTab)
			{
				case 0:
					if (libraryFragment != null) libraryFragment.removeScrollListener();
					break;
				case 1:
					if (editFragment != null) editFragment.removeScrollListener();
					break;
				case 2:
					break;
			}
			activeTab = position;
			switch (activeTab)
			{
				case 0:
					if (libraryFragment != null) libraryFragment.addScrollListener();
					break;
				case 1:
					if (editFragment != null) editFragment.addScrollListener();
					break;
				case 2:
					break;
			}
			sendScreen(null);
		}

		/**
		 * Called for each page on notifyDataSetChanged. It refreshes the library's connection
		 * state or the edit page's cards, then returns the default position, so pages are
		 * refreshed in place instead of recreated.
		 */
		@Override
		public int getItemPosition(final Object object)
		{
			if (object instanceof ParallaxCalendarLibraryFragment) ((ParallaxCalendarLibraryFragment) object).updateConnectionState(signedIn);
			else if (object instanceof MonthConfigureFragment) ((MonthConfigureFragment) object).refreshCards();
			else if (object instanceof SettingsPreferenceFragment)
			{
			}
			return 	super.getItemPosition(object);
		}

		@Override
		public int getCount()
		{
			return 3;
		}

		@Override
		public CharSequence getPageTitle(final int position)
		{
			String title;
			switch (position)
			{
				case 0:
					title = getString(R.string.menu_library);
					break;
				case 1:
					title = getString(R.string.menu_edit_cal);
					break;
				case 2:
					title = getString(R.string.menu_settings);
					break;
				default:
					title = getString(R.string.title_activity_app_widget_configure);
			}
			return title;
		}
	}

	/**
	 * Implemented by the task fragments so the progress dialog's cancel button can stop whichever
	 * task it was bound to.
	 */
	public interface Cancelable
	{
		void cancel();
	}
}
