/*
 * Renders a month-calendar home-screen widget as bitmaps: a picture for the month (or a random or
 * birthday picture), a month and year header, an optional caption and a grid of day numbers, all
 * pushed to the widget through RemoteViews. onStartCommand loads every preference, today's date
 * and the display metrics into fields, may post a birthday notification, and then calls
 * handleAppWidgetId for each widget ID. handleAppWidgetId applies the intent action to that
 * widget's displayed month, picks a picture, chooses a tall, square or wide layout and calls
 * setCalendarTextsBitmap, which fills the day grid through addDay. Most fields are written by
 * onStartCommand and handleAppWidgetId and read by the helpers, so the helpers rely on both having
 * run for the current widget. Subclasses supply the configuration through loadConfig, the widget
 * IDs through getAppWidgetIDs and the configuration click target through setConfigEvent.
 */
package de.quanolin.android.picturecalendarlib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import androidx.palette.graphics.Palette;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import de.quanolin.android.picturecalendarlib.entity.EventInterface;
import de.quanolin.android.picturecalendarlib.entity.SingleWidgetState;
import de.quanolin.android.picturecalendarlib.entity.Typefaces;
import de.quanolin.android.picturecalendarlib.util.Constants;
import de.quanolin.android.picturecalendarlib.util.PictureCalDateUtils;
import de.quanolin.android.picturecalendarlib.util.PictureUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public
abstract class UpdateWidgetServiceTemplate extends IntentService {
	

	protected static final String TAG = "UpdateWidgetService";
	/**
	 * Sample line of seven two-letter weekday names that calcCalTextSize shrinks to fit the widget
	 * width; its character count, not its language, drives the calendar text size.
	 */
	private static final String WEEKDAY_NAMES_TEMPLATE = "Mo Di Mi Do Fr Sa So";
	
    /**
     * Concatenation of the first two characters of each localized weekday name, Sunday first,
     * rebuilt for every widget in handleAppWidgetId.
     */
    private StringBuffer mWeekCaption; 
    /**
     * Binding design from pref_binding_design: 1 to 3 select a spiral-binding image, any other
     * value draws the plain background, and the default 4 also sets the header height to zero.
     */
    private int mBindingDesignId;
	/**
	 * Layout mode from prefs_widget_layouts: 1 derives the aspect from the widget size in
	 * doCalcWidgetModeMinSize, while 2, 3 and 4 force tall, square and wide.
	 */
	private int mLayoutMode;
	private int mSundayCol;
	private int mSaturdayCol;
	private int mBirthdayCol;
	/**
	 * True when PictureCalDateUtils reports that weekday names can be cut to two characters; when
	 * false, non-tall layouts fall back to the shortest DateUtils names instead.
	 */
	private boolean mDayNamesLength2Unique;

	private Locale mLoc;
	private boolean mIsPortraitOrientation;
	/**
	 * Set when the host reports the keyguard category; the wide layout then shrinks its text by 10
	 * percent and hides the caption.
	 */
	private boolean mIsKeyguard;

	private SharedPreferences mSharedPrefs;
	private int mDayCol;
	private int mCaptionCol;
	private int mEventsCol;
	private int mEventMarkerCol;
	private int mBackgroundColor;
	private int mShowEvents;
	private int mCurrentDayCol;
	private int mDayFaintCol;
	private int mSaturdayFaintCol;
	private int mSundayFaintCol;
	private int mYearMonthCol;
	private float mBackgroundTransparency;
	/**
	 * Preferred first weekday as a Calendar constant; -1, or any value other than Sunday, Monday
	 * or Saturday, makes setCalendarTextsBitmap use the locale's first weekday.
	 */
	private int mFirstDayOfWeekSetting = -1;
	private boolean mPictureFrameEnabled;
	private boolean mAutomaticColors = false;
	/**
	 * Configuration ID passed to the subclass's loadConfig on every run.
	 */
	private int mCurrentIdConfig=1;
	/**
	 * Shared inflater used for the grid, the columns, the day cells and the picture frame view.
	 */
	LayoutInflater mLayoutInflator;
	/**
	 * When true, pictures come from resource IDs stored in the configuration through
	 * getPictureFromAssets instead of from files.
	 */
	protected boolean isAssetsFromResources= false;
	/**
	 * DateUtils length used for weekday names and for the two-character uniqueness check.
	 */
	private int mDateUtilsDayLength = DateUtils.LENGTH_SHORTER;
	/**
	 * Calendar, header and caption text sizes; handleAppWidgetId recomputes all three for each
	 * widget from its width.
	 */
	private float mCalTextSize = 10f;
	private float mMonthYearTextSize = 12f;
	private float mCaptionTextSize = 12f;
	/**
	 * One of TALL, SQUARE or WIDE; it selects the layout resource, and in setCalendarTextsBitmap
	 * it decides whether a row holds one week or two.
	 */
	private int mAspectRatio = TALL;
	/**
	 * Frame settings parsed from prefCalendarPictureDesign, read with the keys oval, roundedCorner
	 * and frameWidth.
	 */
	private JSONObject mPictureFrameDesign;


	private static final int TALL = 1;
	private static final int SQUARE = 2;
	private static final int WIDE = 3;
	private boolean mRandomizePicturesEnabled;
	private Random mRandomGenerator = new Random();
	/**
	 * Persisted once the user hides the overlay; after that, new widget states no longer open with
	 * the overlay, and the overlay hint text is hidden.
	 */
	private boolean mOverlayHintShown;
	/**
	 * Configuration returned by loadConfig, holding picture paths and captions indexed by
	 * zero-based month 0 to 11.
	 */
	private WidgetState mWidgetState;
	private boolean mShowBirthdays=false;
	/**
	 * Contact birthdays from PictureCalDateUtils.readBirthDays, indexed by zero-based month; each
	 * non-null map goes from day of month to a Bundle read with CONTACT_ID, CONTACT_NAME,
	 * CONTACT_BDAY and LOCKUP_KEY. It is only assigned when birthdays or birthday notifications
	 * are enabled.
	 */
	private HashMap<Integer,Bundle> [] mBirthDays;
	/**
	 * Drawable resource chosen by getPictureFromAssets, either from the configuration or the
	 * missing_picture lookup.
	 */
	private int mPictureID;
	/**
	 * Today's date, captured once per onStartCommand so every widget in one run shares it; the
	 * month is zero-based as in Calendar.
	 */
	private int mCurrentYear;
	private int mCurrentMonth;
	private int mCurrentDay;
	/**
	 * Day of year of the last birthday notification, persisted so a day that already notified is
	 * skipped on later runs.
	 */
	private int mLastBirthdayNotificationDay = 0;

	private boolean mShowBirthdayNotifications;
	private boolean mPlayBirthdayNotificationSound;
	private boolean mBirthdayNotificationVibration;
	private boolean mDayFramesEnabled;
	/**
	 * Set to now in onStartCommand; handleAppWidgetId later moves its month and year to the
	 * displayed month.
	 */
	private Calendar mCal;

	/**
	 * Font path from pref_selected_font: a value starting with fonts is loaded through Typefaces,
	 * anything else as a file, and null keeps the default typeface.
	 */
	private String mFontPath;

	private Typeface mFontTypeface = null;
	private boolean mDoAntialiasing;
	/**
	 * Set only by the substring mono in the lower-cased font path.
	 */
	private boolean mIsFontMonospaced;
	private Bundle mAppWidgetOptions;
	/**
	 * Widget size in dp for each orientation; with host options present, portrait width and
	 * landscape height come from the minimum values, and landscape width and portrait height from
	 * the maximum values.
	 */
	private int mWidgetLandWidth;
	private int mWidgetPortHeight;
	private int mWidgetLandHeight;
	private int mWidgetPortWidth;
	/**
	 * Width and height for the current orientation, chosen from the four values above; all layout
	 * and bitmap sizing uses these.
	 */
	private int mWidgetWidthPerOrientation;
	private int mWidgetHeightPerOrientation;
	/**
	 * Slack that doCalcWidgetModeMinSize subtracts from, or adds to, the scaled width before
	 * comparing it with the height.
	 */
	private float mSizeToleranceLeft;
	private float mSizeToleranceRight;
	/**
	 * Per-widget display month, overlay flag, caption and picture, keyed by widget ID and kept for
	 * as long as this service object lives.
	 */
	protected SparseArray<SingleWidgetState> mSingleWidgetStates = new SparseArray<SingleWidgetState>();
	private float mWidthFactor;
	/**
	 * Header height in pixels from resources, zero for binding design 4; it is subtracted from the
	 * widget height to give mContentHeight.
	 */
	private float mHeaderHeight;
	private float mContentHeight;
	/**
	 * Cell size from resources, clamped per widget so it never exceeds the widget's width or
	 * height.
	 */
	private int mWidgetCellSize;
	private float mDensity;
	private float mScaledDensity;
	/**
	 * Density divided by scaledDensity, e.g. 2 / 2.6 ≈ 0.77 when the user enlarged the font;
	 * shrinkTextToFit divides by it and its callers multiply by it again.
	 */
	private float mTextUserScaleFactor;
	/**
	 * Longer and shorter screen sides in dp; the longer side also detects sizes reported in
	 * pixels.
	 */
	private float mLargerSizeDP;
	private float mSmallerSizeDP;
	private float mScreenAspectRatio;
	private AppWidgetManager mAppWidgetManager;
	

	/**
	 * Lets subclasses name the IntentService worker thread.
	 */
	public UpdateWidgetServiceTemplate(String name) {
		super(name);
	}


	/**
	 * Uses a fixed worker thread name.
	 */
	public UpdateWidgetServiceTemplate() {
		super("de.quanolin.android.picturecalendar.UpdateWidgetService");
	}

	/**
	 * Runs on the worker thread for each intent that super.onStartCommand queues; all drawing
	 * happens earlier, on the calling thread, in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
	}

	/**
	 * Supplied by subclasses: returns the picture paths and captions for a configuration ID, read
	 * by getPictureFromAssets, getPictureFromFileWeb and getRandomizedPictureMonth.
	 */
	public abstract WidgetState loadConfig(ContentResolver contentResolver, int desiredIdConfig);


	/**
	 * Refreshes every settings field from preferences, then updates either the one widget named by
	 * EXTRA_APPWIDGET_ID or every ID from getAppWidgetIDs. Afterwards it queues the intent for
	 * onHandleIntent, stops itself for this startId and returns START_STICKY.
	 */
	@SuppressLint({"InlinedApi","DefaultLocale"})
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		int [] appWidgetIds;
		mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		mLayoutInflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mLoc = getResources().getConfiguration().locale;
		// Computed from mDateUtilsDayLength before any widget is drawn, because
		// setCalendarTextsBitmap uses it for every column name.
		mDayNamesLength2Unique = PictureCalDateUtils.dayNamesCanBeCutTo2(mDateUtilsDayLength);

		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPictureFrameEnabled = mSharedPrefs.getBoolean("pref_enable_frame",false);
		// The stored string must parse as an integer; the default -1 means the locale decides the
		// first weekday.
		mFirstDayOfWeekSetting = Integer.parseInt(mSharedPrefs.getString("prefsFirstWeekday","-1"));
		
		// Old design keys are converted before pref_binding_design is read below, so the converted
		// value takes effect in this same run.
		if (mSharedPrefs.contains("pref_enable_binding")) {
			Log.i(TAG, "Found old preferences (V1.5.2 and below), start converting design settings to new format...");
			migrateDesign();
		}
		// Default 4 is the plain design without a binding.
		mBindingDesignId = Integer.parseInt(mSharedPrefs.getString("pref_binding_design","4"));
		mRandomizePicturesEnabled = mSharedPrefs.getBoolean("pref_randomize_picture_enabled",false);
		mOverlayHintShown = mSharedPrefs.getBoolean("PREFS_OVERLAY_HINT_SHOWN",false);
		
		mShowBirthdays  =  mSharedPrefs.getBoolean("pref_enable_birthdays",false);
		mShowBirthdayNotifications  =  mSharedPrefs.getBoolean("pref_enable_birthday_notifications",false);
		mPlayBirthdayNotificationSound  =  mSharedPrefs.getBoolean("pref_enable_birthday_notifications_sound",false);
		mBirthdayNotificationVibration  =  mSharedPrefs.getBoolean("pref_enable_birthday_notifications_vibration",false);
		mDayFramesEnabled  =  mSharedPrefs.getBoolean("pref_enable_day_frames",true);
		
		// stores last day of the year a notification has been shown for
		mLastBirthdayNotificationDay = mSharedPrefs.getInt("PREFS_LAST_BIRTHDAY_NOTIFICATION_DAY_KEY",0);
		
		
		try {
			// On malformed JSON the stack trace is printed and mPictureFrameDesign keeps its
			// previous value.
			mPictureFrameDesign = new JSONObject(mSharedPrefs.getString("prefCalendarPictureDesign","{oval: false, roundedCorner: 2, frameWidth: 0}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mAppWidgetOptions = null;
		
		if (intent!=null) {
			// A specific ID in the intent updates only that widget; INVALID_APPWIDGET_ID, or a
			// null intent such as a START_STICKY restart, updates all instances.
			appWidgetIds = new int[1];
			// check if we got a specific appWidgetId to update
			int extid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (extid != AppWidgetManager.INVALID_APPWIDGET_ID)
				appWidgetIds[0] = extid;
			else 
				// widgetIds gone, try to query all instances of this widget:
				appWidgetIds = getAppWidgetIDs(mAppWidgetManager); 
		} else {
			// intent gone, try to query all instances of this widget:
			appWidgetIds = getAppWidgetIDs(mAppWidgetManager);
		}

		if (appWidgetIds!=null && appWidgetIds.length>0) {
			// get current date and construct a calender object 
			Date  mDate = new Date();
			// Today is captured once here, so every widget in this run compares against the same
			// date.
			mCal = Calendar.getInstance();
			mCal.setTime(mDate);
			mCurrentYear = mCal.get(Calendar.YEAR);
			mCurrentMonth = mCal.get(Calendar.MONTH);
			mCurrentDay =  mCal.get(Calendar.DAY_OF_MONTH);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			mDensity  = metrics.density;
			mScaledDensity  = metrics.scaledDensity;
			// e.g. density 2 and scaledDensity 2.6 give a factor of about 0.77; without a user
			// font scale the factor is 1.
			mTextUserScaleFactor = mDensity/mScaledDensity;
			int heightPixels = metrics.heightPixels;
			int widthPixels = metrics.widthPixels;
			
			// e.g. 1080 x 1920 px at density 3 gives 640 dp for the longer side and 360 dp for the
			// shorter, an aspect of about 1.78.
			mLargerSizeDP = heightPixels/ metrics.density;
			mSmallerSizeDP = widthPixels/ metrics.density;
			if (widthPixels > heightPixels) {
				mLargerSizeDP = widthPixels/ metrics.density;
				mSmallerSizeDP = heightPixels/ metrics.density;
			}
			mScreenAspectRatio = mLargerSizeDP / mSmallerSizeDP;
			mWidgetCellSize = getResources().getInteger(R.integer.widget_cell_size);
			mHeaderHeight = getResources().getDimension(R.dimen.header_height);
			// The plain design has no header strip, so the whole widget height is available for
			// content.
			if (mBindingDesignId == 4) 
				mHeaderHeight=0;
			
			// Orientation comes from a boolean resource, so it follows the resource configuration
			// rather than the widget's proportions.
			mIsPortraitOrientation = getResources().getBoolean(R.bool.isPort);

			// load widget configuration:
			mWidgetState = loadConfig(getContentResolver(), mCurrentIdConfig);
			
			
			
			mFontPath = mSharedPrefs.getString("pref_selected_font", null);
			mFontTypeface = null;
			// Any RuntimeException while loading the font clears mFontPath and leaves
			// mFontTypeface null, so all text falls back to the default typeface.
			if (mFontPath != null) {
				try {
					if (mFontPath.startsWith("fonts")) {
						mFontTypeface = Typefaces.get(getApplicationContext(), mFontPath);
					} else {
						mFontTypeface = Typeface.createFromFile(mFontPath);
					}
					mIsFontMonospaced = mFontPath.toLowerCase().contains("mono");
				} catch (RuntimeException e) {
					Log.w(TAG, "Font could not be made: "+e.getMessage());
					mFontPath = null;
				}
			}
			mLayoutMode = Integer.parseInt(mSharedPrefs.getString("prefs_widget_layouts","1"));

			mDoAntialiasing = mSharedPrefs.getBoolean("pref_enable_font_antialising",true);

			// Colors fall back to resource defaults when no preference is stored; the palette
			// branch in handleAppWidgetId may replace them for the rest of this run.
			mCurrentDayCol = mSharedPrefs.getInt("prefsCurrentDayColorLight",getResources().getColor(R.color.CURRENTDAY_LIGHT));
			mDayCol = mSharedPrefs.getInt("prefsDayColorLight",getResources().getColor(R.color.DAY_LIGHT));
			mSundayCol = mSharedPrefs.getInt("prefsSundayColorLight",getResources().getColor(R.color.SUNDAY_LIGHT));
			mSaturdayCol = mSharedPrefs.getInt("prefsSaturdayColorLight",getResources().getColor(R.color.SATURDAY_LIGHT));
			mBirthdayCol = mSharedPrefs.getInt("prefsBirthdayColorLight",getResources().getColor(R.color.BIRTHDAY_LIGHT));
			mYearMonthCol = mSharedPrefs.getInt("prefsMonthYearColorLight",getResources().getColor(R.color.DAY_LIGHT));
			mCaptionCol = mSharedPrefs.getInt("prefsCaptionColorLight",getResources().getColor(R.color.DAY_LIGHT));
			mEventsCol = mSharedPrefs.getInt("prefsEventColor",getResources().getColor(R.color.DAY_LIGHT_FAINT));
			mEventMarkerCol = mSharedPrefs.getInt("prefsEventMarkerColor",getResources().getColor(R.color.BIRTHDAY_LIGHT));
			mBackgroundColor = mSharedPrefs.getInt("prefsBackgroundColor",getResources().getColor(android.R.color.black));

			// Marker style, defaulting to the first entry of markerListValues; addDay draws a
			// marker only for values above 1.
			mShowEvents = Integer.parseInt(mSharedPrefs.getString("prefsShowEvents",getResources().getStringArray(R.array.markerListValues)[0]));

			// 0 means an opaque background; handleAppWidgetId turns the value into an alpha of (1
			// - value) * 255.
			mBackgroundTransparency = mSharedPrefs.getFloat("prefsBackgroundTransparency",0f);

			// loads birthdays of contacts:
			if (mShowBirthdays||mShowBirthdayNotifications) {
				// Birthdays are read once per run and shared by the notification, the picture
				// choice and the day colors.
				mBirthDays = PictureCalDateUtils.readBirthDays(getApplicationContext());
			}
			// should a notification be shown?
			boolean mShouldShowNotification = mShowBirthdayNotifications && (mBirthDays[mCurrentMonth]!=null 
					&& mBirthDays[mCurrentMonth].containsKey(mCurrentDay));
			
			// day of year went back, so the year has changed since the last notification
			int mCurrentDayOfYear = mCal.get(Calendar.DAY_OF_YEAR);
			// e.g. last notification on day 360 and today is day 3: the stored day becomes 2, so
			// the check below still fires today.
			if (mLastBirthdayNotificationDay > mCurrentDayOfYear)
				mLastBirthdayNotificationDay = mCurrentDayOfYear - 1;
			
			// Notifies only when today has a birthday and today is later than the stored day; the
			// day is persisted, so later runs on the same day skip it.
			if (mShouldShowNotification && mLastBirthdayNotificationDay < mCurrentDayOfYear) {
				// yes, a birthday exists for this day and day has changed:
				// Launches notification
				showBirthdayNotification(getApplicationContext());
				mLastBirthdayNotificationDay = mCurrentDayOfYear;
				mSharedPrefs.edit().putInt("PREFS_LAST_BIRTHDAY_NOTIFICATION_DAY_KEY", mLastBirthdayNotificationDay ).apply();
			}

			// update all widget instances:
			for (int widgetID : appWidgetIds) {
				// An IllegalArgumentException for one widget is logged, and the remaining widgets
				// are still updated.
				try {
					handleAppWidgetId(widgetID, intent != null ? intent.getAction() : null);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "IllegalArgumentException on WidgetID "+widgetID +": "+e.getMessage());
					e.printStackTrace();
				}
			}

		}
		// super.onStartCommand queues the intent for onHandleIntent; stopSelf(startId) stops the
		// service only if no newer start request has arrived since.
		super.onStartCommand(intent, 0, startId);
		stopSelf(startId);
		return START_STICKY;
	}


	/**
	 * Converts pref_enable_binding and pref_design into pref_binding_design. Design 1 becomes
	 * binding 1 on white; design 2 becomes binding 2 on black and copies each old color key to its
	 * Light key, defaulting to white. A disabled binding forces design 4, and every old key is
	 * removed in the same editor, so the contains check in onStartCommand no longer triggers the
	 * conversion.
	 */
	@SuppressWarnings("deprecation")
	private void migrateDesign() {
		boolean mBindingEnabled = mSharedPrefs.getBoolean("pref_enable_binding", true);
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.remove("pref_enable_binding");
		// Design values other than 1 and 2 only drop the old keys and keep any existing
		// pref_binding_design.
		int design =  Integer.parseInt(mSharedPrefs.getString("pref_design","1"));
		editor.remove("pref_design");
		switch (design) {
		case 1: 
			editor.putString("pref_binding_design","1");
			editor.putInt("prefsBackgroundColor",Color.WHITE);
			break;
		case 2: 
			editor.putString("pref_binding_design","2");
			editor.putInt("prefsBackgroundColor",Color.BLACK);
			editor.putInt("prefsCurrentDayColorLight", mSharedPrefs.getInt("prefsCurrentDayColor",Color.WHITE));
			editor.putInt("prefsBirthdayColorLight",mSharedPrefs.getInt("prefsBirthdayColor",Color.WHITE));
			editor.putInt("prefsCaptionColorLight",mSharedPrefs.getInt("prefsCaptionColor",Color.WHITE));
			editor.putInt("prefsDayColorLight",mSharedPrefs.getInt("prefsDayColor",Color.WHITE));
			editor.putInt("prefsSaturdayColorLight",mSharedPrefs.getInt("prefsSaturdayColor",Color.WHITE));
			editor.putInt("prefsSundayColorLight",mSharedPrefs.getInt("prefsSundayColor",Color.WHITE));
			editor.putInt("prefsMonthYearColorLight",mSharedPrefs.getInt("prefsMonthYearColor",Color.WHITE));
			break;
		}
		
		// remove old colors:
		editor.remove("prefsCurrentDayColor");
		editor.remove("prefsBirthdayColor");
		editor.remove("prefsCaptionColor");
		editor.remove("prefsDayColor");
		editor.remove("prefsSaturdayColor");
		editor.remove("prefsSundayColor");
		editor.remove("prefsMonthYearColor");		
		
		if (mBindingEnabled == false) {
			// switch to design plain
			editor.putString("pref_binding_design","4");
		}
		// All changes are applied together in one editor commit, so the old and new keys never
		// coexist in the in-memory preferences.
		editor.apply();


	}


	/**
	 * Renders one widget: it applies the action to the displayed month, loads events and a
	 * picture, derives the size and the layout, then builds the RemoteViews and pushes them. It
	 * relies on the fields onStartCommand set earlier in the same run.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void handleAppWidgetId(int appWidgetId, String action) {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		// Get current appWidgetInfo
		AppWidgetProviderInfo appWidgetInfo = appWidgetManager	.getAppWidgetInfo(appWidgetId);
		// A null provider info means the ID is not bound to a widget, so nothing is drawn.
		if (appWidgetInfo!=null) {

			// read the last month and year persisted in shared prefs (are used when config is not overwritten by intent actions):
			SharedPreferences prefs = this.getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE);
			// Display month and year are persisted per widget ID in a separate preferences file
			// and default to today's month.
			int mDisplayMonth = prefs.getInt("PREFS_DISPLAYMONTH_"+appWidgetId, mCurrentMonth);
			int mDisplayYear  = prefs.getInt("PREFS_DISPLAYYEAR_"+appWidgetId, mCurrentYear);

			SingleWidgetState newWidgetState = new SingleWidgetState(!mOverlayHintShown ,mDisplayYear,mDisplayMonth);			
			// An existing in-memory state for this ID is reused for caption, picture and overlay,
			// but its month and year are replaced below by the persisted values.
			SingleWidgetState wdgState = mSingleWidgetStates.get(appWidgetId,newWidgetState);
			// Until the hint is dismissed, every update shows the overlay, even for a reused
			// state.
			if (mOverlayHintShown==false) {
				wdgState.setmShowOverlay(true);
			}


			// randomize only if there is an action that is not a resize or screen orientation action (and randomization setting is on)
			boolean mRandomizeThis = (mRandomizePicturesEnabled & (action != null) && !(
					action.equals(Constants.INTENT_ACTION_RESIZE) || 
					action.equals("de.quanolin.android.picturecalendar.ACTION_ORIENTATION_CHANGE")
					));

			// Navigation, overlay and today actions change the month or the overlay; any other
			// action, or no action, keeps the persisted month.
			if (action != null) {
				// Month 0 steps back to month 11 of the previous year; the next-month branch wraps
				// the other way.
				if (action.equals(Constants.INTENT_ACTION_PREVIOUS_MONTH)) {
					mDisplayMonth--;
					if (mDisplayMonth < Calendar.JANUARY) {
						mDisplayMonth = Calendar.DECEMBER;
						mDisplayYear--;
					}
					wdgState.setmShowOverlay(true);
				} else {
					if (action.equals(Constants.INTENT_ACTION_NEXT_MONTH)) {
						mDisplayMonth++;
						if (mDisplayMonth > Calendar.DECEMBER) {
							mDisplayMonth = Calendar.JANUARY;
							mDisplayYear++;
						}
						wdgState.setmShowOverlay(true);
					} else {
						if (action.equals(Constants.INTENT_ACTION_SHOW_OVERLAY)) {
							wdgState.setmShowOverlay(true);
						} else {
							// Hiding the overlay dismisses the hint for good: the flag is
							// persisted, and later new states start without the overlay.
							if (action.equals(Constants.INTENT_ACTION_HIDE_OVERLAY)) {
								wdgState.setmShowOverlay(false);
								mOverlayHintShown = true;
								mSharedPrefs.edit().putBoolean("PREFS_OVERLAY_HINT_SHOWN", mOverlayHintShown).apply();
							} else {
								if (action.equals("de.quanolin.android.picturecalendar.INTENT_ACTION_CURRENT_DATE")) {
									// jump back to current date
									mDisplayMonth = mCurrentMonth;
									mDisplayYear = mCurrentYear;
									wdgState.setmShowOverlay(true);
								}								
							}
						}
					}
				}
			}
			// The state is stored and persisted before drawing, so the next run starts from the
			// month shown now.
			wdgState.setmDisplayMonth(mDisplayMonth);
			wdgState.setmDisplayYear(mDisplayYear);
			mSingleWidgetStates.put(appWidgetId , wdgState);

			// persist current month for this appWidgetId:
			prefs.edit().putInt("PREFS_DISPLAYMONTH_"+appWidgetId, mDisplayMonth)
			.putInt("PREFS_DISPLAYYEAR_"+appWidgetId, mDisplayYear).apply();

			// use current month when navigation buttons in widget app was clicked:
			mCal.set(Calendar.MONTH, mDisplayMonth);
			mCal.set(Calendar.YEAR, mDisplayYear);


			// should birthday busyness marker be shown?
			boolean mShowBirthdayBusyness = (
					(mShowBirthdays && (mDisplayMonth==mCurrentMonth) && (mDisplayYear==mCurrentYear)) 
					&& ((mBirthDays[mCurrentMonth]!=null)&&(mBirthDays[mCurrentMonth].containsKey(mCurrentDay)))
					);
			// Stays empty on API levels below 14 or when the query fails, so then no day gets an
			// event color or marker.
			SparseArray<EventInterface> mEvents = new SparseArray<EventInterface>();


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {		
				// Selected calendar IDs are copied from the string set into an array in iteration
				// order.
				Set<String> mCalendarIdsSet = mSharedPrefs.getStringSet("prefsCalendarIds", new HashSet<String>());
				String [] mCalendarIds = new String[mCalendarIdsSet.size()];
				int i=0;
				Iterator<String> it = mCalendarIdsSet.iterator();
				while (it.hasNext()) {
					mCalendarIds[i] = it.next();
					i++;
				}


				try {
					// The month is passed one-based here, e.g. Calendar.MARCH (2) becomes 3.
					mEvents = PictureCalDateUtils.getEventsAPI14(this,mCalendarIds,mDisplayYear,mDisplayMonth+1);
				} catch (ParseException e) {
					Log.e(TAG, "Error parsing dates in EventsAPI14! "+e.getMessage());
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Error quering events in EventsAPI14! "+e.getMessage());
					e.printStackTrace();
				}

			}

			// The provider's minimum size serves every orientation until host options replace it.
			mWidgetLandWidth = appWidgetInfo.minWidth;
			mWidgetPortHeight = appWidgetInfo.minHeight;

			// compare if values also fit to different orientation  (landscape)
			mWidgetPortWidth = appWidgetInfo.minWidth;
			mWidgetLandHeight = appWidgetInfo.minHeight;

			mAppWidgetOptions = null;

			// Per-instance size options exist only from API 16.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// get the stored widget dimensions per Android 4.1:
				mAppWidgetOptions =  getAppWidgetoptions(mAppWidgetManager, appWidgetId);
			}

			mIsKeyguard = false;
			// Options count only with a positive minimum width: the minimum values become portrait
			// width and landscape height, and the maximum values become landscape width and
			// portrait height.
			if ((mAppWidgetOptions != null) && (mAppWidgetOptions .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0)) {
				mWidgetPortWidth = mAppWidgetOptions .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
				mWidgetLandWidth = mAppWidgetOptions .getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

				mWidgetLandHeight = mAppWidgetOptions .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
				mWidgetPortHeight = mAppWidgetOptions .getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

				// A host category of -1 (missing) is treated as not keyguard.
				mIsKeyguard = mAppWidgetOptions .getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
			} else  {
				mWidgetLandWidth = appWidgetInfo.minWidth;
				mWidgetPortHeight = appWidgetInfo.minHeight;
				mWidgetPortWidth = appWidgetInfo.minWidth;
				mWidgetLandHeight = appWidgetInfo.minHeight;
			} 
			// reported size exceeds the screen size: treat values as pixels and convert them to dp
			if (mWidgetLandWidth > mLargerSizeDP) {				
				// e.g. a reported landscape width of 1200 on a 640 dp screen at density 3 becomes
				// 400 dp; all four values are scaled alike.
				mWidgetLandWidth = (int) (mWidgetLandWidth/mDensity); 
				mWidgetPortHeight = (int) (mWidgetPortHeight/mDensity); 
				mWidgetPortWidth = (int) (mWidgetPortWidth/mDensity); 
				mWidgetLandHeight = (int) (mWidgetLandHeight/mDensity); 
			} 


			// Square is only the starting value; the layout-mode switch below sets the final
			// aspect.
			mAspectRatio = SQUARE;

			// Portrait values are the default; landscape replaces both width and height.
			mWidgetWidthPerOrientation = mWidgetPortWidth;
			mWidgetHeightPerOrientation = mWidgetPortHeight;
			if (!mIsPortraitOrientation) {
				mWidgetWidthPerOrientation = mWidgetLandWidth;
				mWidgetHeightPerOrientation = mWidgetLandHeight;
			}
			// Height left for the picture and the day grid below the header.
			mContentHeight = mWidgetHeightPerOrientation - mHeaderHeight;
			// sanity check using box 
			mWidgetCellSize = getResources().getInteger(R.integer.widget_cell_size);
			// e.g. a resource value of 80 on a widget 70 tall becomes 70.
			if (mWidgetCellSize > mWidgetWidthPerOrientation) {
				mWidgetCellSize = mWidgetWidthPerOrientation;
			}
			if (mWidgetCellSize > mWidgetHeightPerOrientation) {
				mWidgetCellSize = mWidgetHeightPerOrientation;
			}

			// read background picture from local file system if exists
			wdgState.setBm(null);
			// Picture choice: resource pictures in assets mode; otherwise a birthday today, while
			// the current month is shown, uses the contact photo or a cake; otherwise the
			// configured file or folder for the month.
			if (isAssetsFromResources ) {
				wdgState.setBm(getPictureFromAssets(mDisplayMonth, wdgState));
			} else {
				if (mShowBirthdays && mDisplayMonth==mCurrentMonth && mDisplayYear==mCurrentYear &&
						mBirthDays[mDisplayMonth]!=null &&
						!mBirthDays[mDisplayMonth].isEmpty() && 
						mBirthDays[mDisplayMonth].containsKey(mCurrentDay)) {
					// is there a foto for that day?
					if (mShowBirthdayBusyness) {
						// The contact photo is sampled to the widget width and the content height.
						Bundle birthdayPerson = mBirthDays[mCurrentMonth].get(mCurrentDay);
						Long mPersonToLookUp = birthdayPerson.getLong("CONTACT_ID");
						wdgState.setCaption( birthdayPerson.getString("CONTACT_NAME"));
						wdgState.setBm (PictureUtils.loadContactPhoto(this, mPersonToLookUp, Math.round(mWidgetWidthPerOrientation), Math.round(mContentHeight), mDensity));
						if (wdgState.getBm()==null) {
							// Without a contact photo, one of three cake drawables is chosen at
							// random, each sampled to the content area.
							switch (mRandomGenerator.nextInt(3)) {
							case 0: wdgState.setBm ( PictureUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.birthday_cake_burned_down_1024, Math.round(mWidgetWidthPerOrientation), Math.round(mContentHeight)));
							break;
							case 1: wdgState.setBm ( PictureUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.birthday_cake_dark_1024, Math.round(mWidgetWidthPerOrientation), Math.round(mContentHeight)));
							break;
							case 2: wdgState.setBm (PictureUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.birthday_cake_pink_1024, Math.round(mWidgetWidthPerOrientation), Math.round(mContentHeight)));
							break;
							}
						}
					}
				} else {
					// no?, load a picture from file system using preference settings and randomization:
					wdgState = getPictureFromFileWeb(mRandomizeThis, wdgState,appWidgetId);
				}

			}

			// With automatic colors, the picture's palette replaces every text and background
			// color for this and later widgets in the run.
			if (mAutomaticColors) {
				Palette.Swatch mSwatchLight = wdgState.getmPalette().getLightVibrantSwatch();
				Palette.Swatch mSwatchDark = wdgState.getmPalette().getDarkVibrantSwatch();
				Palette.Swatch mSwatchVibrant = wdgState.getmPalette().getVibrantSwatch();

				// All three swatches must exist; otherwise the preference colors stay.
				if ((mSwatchLight!=null) && (mSwatchDark!=null) && (mSwatchVibrant!=null)) {
					mCurrentDayCol = mSwatchVibrant.getTitleTextColor();
					mDayCol = mSwatchVibrant.getTitleTextColor();
					mSundayCol = mSwatchDark.getTitleTextColor();
					mSaturdayCol = mSwatchDark.getTitleTextColor();
					mBirthdayCol = mSwatchVibrant.getTitleTextColor();
					mYearMonthCol = mSwatchVibrant.getTitleTextColor();
					mCaptionCol = mSwatchVibrant.getTitleTextColor();
					mEventsCol = mSwatchLight.getTitleTextColor();
					mEventMarkerCol = mSwatchVibrant.getTitleTextColor();
					mBackgroundColor = mSwatchDark.getRgb();
				}
			}

			// Faint variants are derived after any palette override, so faded days match the
			// colors actually used.
			mDayFaintCol = PictureCalDateUtils.getFaintColor(mDayCol, true);
			mSaturdayFaintCol = PictureCalDateUtils.getFaintColor(mSaturdayCol, true);
			mSundayFaintCol = PictureCalDateUtils.getFaintColor(mSundayCol, true);

			// get size tolerance from xmls:
			mSizeToleranceLeft = mWidgetCellSize;
			// The cell size is the starting tolerance; it is replaced below by the resource
			// factors times the cell size.
			mSizeToleranceRight = mWidgetCellSize;
			float mSizeToleranceLandLeft = getResources().getDimension(R.dimen.widget_img_land_tolerance_left);
			float mSizeToleranceLandRight = getResources().getDimension(R.dimen.widget_img_land_tolerance_right);
			float mSizeTolerancePortLeft = getResources().getDimension(R.dimen.widget_img_port_tolerance_left);
			float mSizeTolerancePortRight = getResources().getDimension(R.dimen.widget_img_port_tolerance_right);
			mWidthFactor = getResources().getDimension(R.dimen.widget_width_factor);
			boolean mIsLandscapeImage = true;
			// The bitmap's orientation selects landscape or portrait tolerances, and no bitmap
			// uses the landscape ones, so the picture has to be loaded before the layout mode is
			// decided.
			if (wdgState.getBm() != null) {
				mIsLandscapeImage = wdgState.getBm().getWidth() > wdgState.getBm().getHeight();
				if (mIsLandscapeImage) {
					mSizeToleranceLeft = mSizeToleranceLandLeft  * mWidgetCellSize;
					mSizeToleranceRight = mSizeToleranceLandRight  * mWidgetCellSize;
				} else {
					mSizeToleranceLeft = mSizeTolerancePortLeft  * mWidgetCellSize;
					mSizeToleranceRight = mSizeTolerancePortRight  * mWidgetCellSize;					
				}
			} else {
				mSizeToleranceLeft = mSizeToleranceLandLeft  * mWidgetCellSize;
				mSizeToleranceRight = mSizeToleranceLandRight  * mWidgetCellSize;					
			}
			// e.g. a left tolerance of 120 on a widget 100 tall drops to 50.
			if (mSizeToleranceLeft > mWidgetHeightPerOrientation)
				mSizeToleranceLeft = mWidgetHeightPerOrientation/2;
			// calculate widget mode to use for resizing height and width
			switch (mLayoutMode) {
			// Only mode 1 measures the widget; the forced modes ignore its size.
			case 1:
				doCalcWidgetModeMinSize();
				break;
			case 2: 
				mAspectRatio = TALL;
				break;
			case 3: 
				mAspectRatio = SQUARE;
				break;
			case 4: 
				mAspectRatio = WIDE;
				break;
			default: 	mAspectRatio = SQUARE; // could not determine orientation, use default
			}

			// determine text factor for the wide layout, enlarged for portrait pictures
			float mCalTextFactor  = getResources().getDimension(R.dimen.widget_cal_text_factor_wide);
			// Portrait pictures raise the wide-layout text factor by 40 percent, e.g. 1.0 becomes
			// 1.4.
			if (mIsLandscapeImage==false) {
				mCalTextFactor = 1.4f*mCalTextFactor;
			}

			// create week caption, day names differ per language, so we build it on the fly:
			mWeekCaption = new StringBuffer();
			// nDay runs from 1 to 7 in DateUtils' Sunday-first numbering.
			for (int nDay = 1;nDay<=7;nDay++) {
				String mWeekdayString = DateUtils.getDayOfWeekString(nDay,mDateUtilsDayLength);
				if (mWeekdayString.length() > 2)
					mWeekdayString = mWeekdayString.substring(0,2);
				mWeekCaption.append(mWeekdayString);
			}

			RemoteViews flatView = null;
			switch (mAspectRatio) {
			case TALL:
				flatView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_tall);
				// calcCalTextSize returns the fitted size divided by mTextUserScaleFactor, so
				// multiplying here yields the fitted size itself; caption and header are 1.2 times
				// that.
				mCalTextSize = calcCalTextSize(TALL, mWidgetWidthPerOrientation) * mTextUserScaleFactor;
				mCaptionTextSize = mCalTextSize * 1.2f;
				mMonthYearTextSize = mCalTextSize * 1.2f;

				break;
			case WIDE:
				// Wide reuses the tall fit for one week and scales it by the text factor.
				mCalTextSize = mCalTextFactor * (calcCalTextSize(TALL, mWidgetWidthPerOrientation) * mTextUserScaleFactor);
				flatView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_wide);
				// On the keyguard, text is made 10 percent smaller and the caption is hidden.
				if (mIsKeyguard) {
					mCalTextSize *= 0.9f;
					flatView.setViewVisibility(R.id.ivCaption, View.GONE);
				}
				mCaptionTextSize = mCalTextSize * 1.2f;
				mMonthYearTextSize = mCalTextSize * 1.2f;

				break;
			case SQUARE:
				// Square fits two week strings across the width, so its base text is smaller, and
				// the caption and header use twice that size.
				mCalTextSize = calcCalTextSize(SQUARE, mWidgetWidthPerOrientation) * mTextUserScaleFactor;
				flatView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_square);
				mCaptionTextSize = mCalTextSize * 2f;
				mMonthYearTextSize = mCalTextSize * 2f;

				break;
			}

			// set up spiral binding
			switch (mBindingDesignId) {
			// Each spiral design shows its binding image over the binding background; any other ID
			// hides the binding and uses the plain background.
			case 1: flatView.setImageViewResource(R.id.ivSpiralbindung, R.drawable.spiralbindung480);
			flatView.setViewVisibility(R.id.ivSpiralbindung, View.VISIBLE);
			flatView.setImageViewResource(R.id.ivBackground, R.drawable.widget_background_spiralbinding);
			break;
			case 2: flatView.setImageViewResource(R.id.ivSpiralbindung, R.drawable.spiralbindung480dark);
			flatView.setViewVisibility(R.id.ivSpiralbindung, View.VISIBLE);
			flatView.setImageViewResource(R.id.ivBackground, R.drawable.widget_background_spiralbinding);
			break;
			case 3: flatView.setImageViewResource(R.id.ivSpiralbindung, R.drawable.spiralbindung480grey);
			flatView.setViewVisibility(R.id.ivSpiralbindung, View.VISIBLE);
			flatView.setImageViewResource(R.id.ivBackground, R.drawable.widget_background_spiralbinding);
			break;
			default : flatView.setViewVisibility(R.id.ivSpiralbindung, View.GONE);
			flatView.setImageViewResource(R.id.ivBackground, R.drawable.widget_background_plain);
			break;
			}

			// update widget transparency:
			float mBackColorTransparency = 1f - mBackgroundTransparency;
			// e.g. a transparency of 0.25 gives alpha 191 with the RGB of the background color;
			// this color is only used below API 14.
			int mTransparentColor = Color.argb((int) (mBackColorTransparency*255)
					,Color.red(mBackgroundColor),Color.green(mBackgroundColor),Color.blue(mBackgroundColor));

			// update widget alpha and color filter depending on API:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// From API 14 the background drawable is tinted and faded in place; before that,
				// the layout background gets the translucent color and the image is hidden.
				flatView.setInt(R.id.ivBackground, "setColorFilter", mBackgroundColor);
				flatView.setInt(R.id.ivBackground, "setImageAlpha", Math.round(mBackColorTransparency*255));
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				flatView.setInt(R.id.ivBackground, "setColorFilter", mBackgroundColor);
				flatView.setInt(R.id.ivBackground, "setAlpha", Math.round(mBackColorTransparency*255));
			} else {
				flatView.setInt(R.id.lyt_background, "setBackgroundColor", mTransparentColor);
				flatView.setViewVisibility(R.id.ivBackground, View.GONE);
			}


			// Once the hint is dismissed, the overlay still appears for navigation, but without
			// its message.
			if (wdgState.ismShowOverlay()) {
				// show overlay:
				if (mOverlayHintShown) {
					// hide the overlay hint after first action (by persistent setting):
					flatView.setViewVisibility(R.id.tvWidgetOverlayMessage, View.GONE);
				}
				flatView.setViewVisibility(R.id.inc_widgetOverlay, View.VISIBLE);
			} else {
				flatView.setViewVisibility(R.id.inc_widgetOverlay, View.GONE);
			}

			// Click targets are set before the bitmaps; setCalendarEvents may link the header and
			// caption views that are filled next.
			setConfigEvent(getApplicationContext(), flatView, appWidgetId);
			setCalendarEvents(this, flatView,appWidgetId,wdgState);

			// Set header = Current Month and Year
			flatView.setImageViewBitmap(R.id.ivMonth, PictureUtils.getFontBitmap(getApplicationContext(), PictureCalDateUtils.getMonthName(mDisplayMonth,mLoc) +" " +mDisplayYear,  mYearMonthCol, mMonthYearTextSize,false , mFontTypeface, mDoAntialiasing));
			// The caption comes from the picture configuration or the birthday contact; a null or
			// empty caption hides the caption view.
			if ((wdgState.getCaption() !=null) && (wdgState.getCaption().length() >0)) {
				flatView.setViewVisibility(R.id.ivCaption, View.VISIBLE);
				flatView.setImageViewBitmap(R.id.ivCaption, PictureUtils.getFontBitmap(getApplicationContext(), wdgState.getCaption(), mCaptionCol, mCaptionTextSize, false , mFontTypeface, mDoAntialiasing));
			} else {
				flatView.setViewVisibility(R.id.ivCaption, View.GONE);
			}


			// Uses the event map loaded above; days of other months never get event styling.
			setCalendarTextsBitmap(this, flatView,mEvents,wdgState,mFirstDayOfWeekSetting);

			// The picture is drawn in an inflated RoundedImageView and captured as a bitmap,
			// because RemoteViews cannot host that view class.
			RoundedImageView mPictureView   = (RoundedImageView)mLayoutInflator.inflate(R.layout.main_picture, null);

			// A missing key stops at that setter, so the later frame settings keep their layout
			// defaults.
			try {
				mPictureView.setOval(mPictureFrameDesign.getBoolean("oval"));
				mPictureView.setCornerRadius(mPictureFrameDesign.getInt("roundedCorner"));
				mPictureView.setBorderWidth((float) mPictureFrameDesign.getInt("frameWidth"));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The border takes the picture's vibrant color, or grey_600 when the palette finds
			// none; without a picture, a placeholder drawable is shown.
			if (wdgState.getBm() != null) {
				mPictureView.setImageBitmap(wdgState.getBm());
                mPictureView.setBorderColor(
                        Palette.generate(wdgState.getBm()).getVibrantColor(getResources().getColor(R.color.grey_600)));
			} else {
				mPictureView.setImageResource(R.drawable.blue_window);
			}

			// Rendered at 2.5 times the widget width in pixels, e.g. 300 dp at density 2 gives
			// 1500 px, and mContentHeight pixels high.
			Bitmap mPictureBitmap = PictureUtils.getViewBitmap(mPictureView, Math.round(mWidgetWidthPerOrientation*mDensity*2.5f), (int) mContentHeight);
			flatView.setImageViewBitmap(R.id.ivMainPic, mPictureBitmap);

			// Update failures are logged and do not stop the remaining widgets.
			try {
				mAppWidgetManager.updateAppWidget(appWidgetId, flatView);
			} catch (RuntimeException e) {
				Log.e(TAG,"Fatal Error updating Widget: "+e.getMessage());
			}

		} else {
			Log.e(TAG, "AppWidgetInfoProvider NULL, no widget to draw!");
		}

	} // end handleApWidget
	
	/**
	 * Sets mAspectRatio: WIDE if width times mWidthFactor minus the left tolerance exceeds the
	 * height, TALL if width times the factor plus the right tolerance is below the height,
	 * otherwise SQUARE. e.g. width 300, factor 1, tolerances 40: height 200 gives WIDE (260 >
	 * 200), height 400 gives TALL (340 < 400), height 300 stays SQUARE.
	 */
	private void doCalcWidgetModeMinSize() {
		
		if (mIsPortraitOrientation) {
			mAspectRatio = SQUARE;
			if (mWidgetWidthPerOrientation * mWidthFactor - mSizeToleranceLeft > mWidgetHeightPerOrientation) {

				mAspectRatio = WIDE;
			} else {
				// In portrait, mWidgetPortHeight equals mWidgetHeightPerOrientation, so both
				// branches apply the same test.
				if (mWidgetWidthPerOrientation * mWidthFactor + mSizeToleranceRight < mWidgetPortHeight) {

					mAspectRatio = TALL;
				}
			}
		} else {
			mAspectRatio = SQUARE;
			if (mWidgetWidthPerOrientation * mWidthFactor - mSizeToleranceLeft > mWidgetHeightPerOrientation) {

				mAspectRatio = WIDE;
			} else {
				if (mWidgetWidthPerOrientation * mWidthFactor + mSizeToleranceRight < mWidgetHeightPerOrientation) {

					mAspectRatio = TALL;
				}
			}
		}

		
	} 
	
	/**
	 * Returns every widget ID bound to the given provider class, as a helper for subclasses'
	 * getAppWidgetIDs.
	 */
	public static int [] getAppIdsOfSingleProvider(Context applicationContext,
			AppWidgetManager appWidgetManager, Class widgetClass) {
		ComponentName cmp = new ComponentName(
				applicationContext, widgetClass);

		return appWidgetManager.getAppWidgetIds(cmp);			
	}

	/**
	 * Returning null means no client can bind to this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Builds the day grid as columns, one per weekday (14 in the square layout), each with a day
	 * name and one cell per week row. The result is rendered to a bitmap and placed into fl_Days
	 * through a separate RemoteViews.
	 */
	private void setCalendarTextsBitmap(Context context, RemoteViews flatView, SparseArray<EventInterface> Events, SingleWidgetState wdgState, int firstDayOfWeekSetting) {

		// we need to overwrite firstDayOfWeekSetting with appropriate value:
		if (firstDayOfWeekSetting == Calendar.SUNDAY ||
				firstDayOfWeekSetting == Calendar.MONDAY ||
				firstDayOfWeekSetting == Calendar.SATURDAY
				) {
			// we are fine with those
		} else {
			// invalidate setting (will result in using default ordering):
			firstDayOfWeekSetting = -1;
		}

		LinearLayout calendariumPlain = (LinearLayout) mLayoutInflator.inflate(R.layout.calendarium,null);  

		// A ParseException from the date helpers ends the column loop early, and the columns
		// already added are still rendered.
		try {

			// The locale's first weekday comes from a Calendar built for today; a valid user
			// setting replaces it.
			int dayOfFirstDayOfWeek = PictureCalDateUtils.getCalendar(mCurrentYear, mCurrentMonth, (mCurrentDay)).getFirstDayOfWeek(); // Sunday=1
			int accessIndexOfFirstDayOfWeek = dayOfFirstDayOfWeek;

			if (firstDayOfWeekSetting > 0) {
				// user setting overwrites locale:
				accessIndexOfFirstDayOfWeek = firstDayOfWeekSetting;	
			}
			// weekday of the current column, 0 = Sunday
			int mWeekdayIndex = accessIndexOfFirstDayOfWeek-1;

			// One entry per day of the displayed month, so the length is the month length; the
			// first entry is read as a Calendar weekday (Sunday = 1).
			int [] mDayOrdinals = PictureCalDateUtils.getDaysOrdinals(wdgState.getmDisplayYear(), wdgState.getmDisplayMonth());
			int mDaysPerMonth = mDayOrdinals.length;
			int mDaysPerMonthBefore;
			// The previous month's length fills the leading cells; January takes December of the
			// year before.
			if (wdgState.getmDisplayMonth() > Calendar.JANUARY) {			
				mDaysPerMonthBefore = PictureCalDateUtils.getDaysPerMonth(wdgState.getmDisplayYear(), wdgState.getmDisplayMonth()-1);
			} else {
				mDaysPerMonthBefore = PictureCalDateUtils.getDaysPerMonth(wdgState.getmDisplayYear()-1, Calendar.DECEMBER);							
			}
			int mNbrRows = 5;
			int mDayOfWeek= mDayOrdinals[0]-2; // 0=Monday, 6 = Sun			
			// The offset shifts the Monday-based value to the chosen first weekday, giving the
			// number of previous-month cells before day 1: e.g. a month starting Wednesday (4)
			// gives 2 when Monday is first, 3 when Sunday is first and 4 when Saturday is first.
			if (accessIndexOfFirstDayOfWeek == Calendar.SUNDAY) {
				mDayOfWeek++;
			} else {
				if (accessIndexOfFirstDayOfWeek == Calendar.SATURDAY) {
					mDayOfWeek += 2;
				}
			}
			// Wraps the offset into 0..6: e.g. Saturday-first with a month starting Saturday gives
			// 7 and becomes 0; Monday-first with a month starting Sunday gives -1 and becomes 6.
			if (mDayOfWeek == 7) {
				mDayOfWeek = 0;
			} else {
				if (mDayOfWeek < 0) {
					mDayOfWeek +=7;
				}
			}

			// e.g. a 31-day month with 5 leading cells needs 36 cells, so it takes six rows.
			if ((mDayOfWeek+mDaysPerMonth) > 35) {
				mNbrRows = 6;
			}
			// First previous-month day shown, e.g. a previous month of 30 days and 2 leading cells
			// starts at 29.
			int mDaysPerMonthBeforeIndex = mDaysPerMonthBefore - mDayOfWeek +1;

			if (mDaysPerMonthBeforeIndex > mDaysPerMonthBefore) 
				// no days of the previous month shown, start with the first day
				mDaysPerMonthBeforeIndex = 1;

			// day number shown in each row of the current column:
			int [] mDays = new int[mNbrRows+1];
			// mDays holds the date shown in each row's current column and advances by one per
			// column.
			int mNbrCol = 7;
			mDays[0] = mDaysPerMonthBeforeIndex;
			

			// Square: each row holds two weeks, e.g. 2 leading cells give rows starting at 29
			// (previous month), 13 and 27.
			if (mAspectRatio==SQUARE) {
				// two weeks side by side per row
				mDays[1]=15-mDayOfWeek;
				mDays[2]=mDays[1]+14;
				mNbrRows = 3;
				mNbrCol=14;
			} else {
				// Rows start 7 apart, e.g. 2 leading cells give 6, 13, 20 and 27; a 28-day month
				// with no leading cells puts the fifth row at 29, which the loop below removes.
				mDays[1]=8-mDayOfWeek;
				for (int i = 2;i<mNbrRows;i++) {
					mDays[i] = mDays[i-1] + 7;
				}
				mNbrCol=7;
			}

			// reduce number of rows if not used
			while (mDays[mNbrRows-1] > mDayOrdinals.length) {
				mNbrRows--;
			}

			// Only the first row can start faded; the last row becomes faded once it wraps into
			// the next month.
			boolean mLeftFaded;
			boolean mBottomFaded = false;
			
			// first row starts with faded days of the previous month
			if (mDayOfWeek > 0)
				mLeftFaded = true;
			else 
				mLeftFaded = false;

			// Each pass draws one column and then advances every row, so the columns run left to
			// right through the weeks.
			for (int nDay = 1;nDay<=mNbrCol;nDay++) {
				boolean bIsSunday;
				// mWeekdayIndex is 0 for Sunday, so adding 1 gives the Calendar constant.
				if (mWeekdayIndex+1 == Calendar.SUNDAY) {
					bIsSunday = true;
				} else {
					bIsSunday = false;
				}
				boolean bIsSaturday;
				if (mWeekdayIndex+1 == Calendar.SATURDAY) {
					bIsSaturday = true;
				} else {
					bIsSaturday = false;
				}

				// Each column is a fresh inflated view holding its name and one day cell per row.
				LinearLayout mColumn = (LinearLayout) mLayoutInflator.inflate(R.layout.calender_column,null);
				ImageView mDayNameView = (ImageView) mLayoutInflator.inflate(R.layout.calendar_day_name_plain,null);

				String dayName = PictureCalDateUtils.getDayName(mWeekdayIndex+1,mLoc,mDateUtilsDayLength);
				// Trailing dots are removed before measuring the length.
				if (dayName.endsWith(".")) {
					// remove ending dot if exists
					dayName = dayName.substring(0, dayName.length()-1); 
				}
				
				// Names longer than two characters are cut to two when that stays unique;
				// otherwise non-tall layouts switch to DateUtils' shortest names, while tall keeps
				// the name as it is.
				if (dayName.length() >2) {
					if (mDayNamesLength2Unique) {
						// build short day String, e.g. Die - Di	
						dayName = dayName.substring(0, 2);
					} else {
						if (mAspectRatio != TALL) {
							dayName = PictureCalDateUtils.getDayName(mWeekdayIndex+1,mLoc,DateUtils.LENGTH_SHORTEST);			
						}
					}
				}
				// make sure we have always two spaces if three characters form a weekdayString
				if (nDay > 1) {
					// e.g. M becomes two spaces plus M and Mo becomes one space plus Mo, so every
					// name after the first is at least three characters wide.
					if (dayName.length()<2) {
						dayName = " "+dayName;
					}
					dayName = " "+dayName;
				}

				// Sunday and Saturday names take their own colors; other days use the day color.
				int mDayNameCol = mDayCol;
				if (bIsSunday) {
					mDayNameCol = mSundayCol;
				} else if (bIsSaturday) {
					mDayNameCol = mSaturdayCol;
				}
				// Names are drawn with the same size, font and antialiasing as the day numbers.
				mDayNameView.setImageBitmap(PictureUtils.getFontBitmap(getApplicationContext(), dayName, mDayNameCol, mCalTextSize, true, mFontTypeface, mDoAntialiasing));
				mColumn.addView(mDayNameView);

				// Row 0 may hold previous-month days and is faded while mLeftFaded is set; row 1
				// always lies in the month; later rows are plain except the last, which fades once
				// it wraps.
				addDay(mColumn, mDays[0], bIsSaturday, bIsSunday, mLeftFaded, Events, wdgState);
				addDay(mColumn, mDays[1], bIsSaturday, bIsSunday, false, Events, wdgState);
				for (int nRow = 3; nRow <= mNbrRows; nRow++) {
					if (mNbrRows >= nRow) {
						if (mNbrRows != nRow) {
							addDay(mColumn, mDays[nRow-1], bIsSaturday, bIsSunday, false, Events, wdgState);
						} else {
							// last row may contain faded days of the next month
							addDay(mColumn, mDays[nRow-1], bIsSaturday, bIsSunday, mBottomFaded, Events, wdgState);
						}
					}
				}
				calendariumPlain.addView(mColumn);

				// mDayOfWeek counts down the remaining leading cells; once it reaches 1, the first
				// row moves to day 1 after passing the previous month's last day.
				mDays[0]++;
				if (mDayOfWeek > 1) {
					mDayOfWeek--;
				} else if (mDays[0] > mDaysPerMonthBefore) {
					// previous month is finished, continue with the first day
					mDays[0] = 1;
					mLeftFaded = false;
				}
				// Every row but the first advances by one date per column.
				for (int nRow = 1; nRow < mNbrRows; nRow++) {
					mDays[nRow]++;
				}
				// e.g. in a 30-day month, the last row reaching 31 restarts at 1, and its
				// remaining cells are faded next-month days.
				if (mDays[mNbrRows-1] > mDayOrdinals.length) {
					// month is finished, continue with faded days of the next month
					mDays[mNbrRows-1] = 1;
					mBottomFaded = true;
				}
				// Wraps Saturday back to Sunday; the square layout goes through the week twice.
				mWeekdayIndex = (mWeekdayIndex+1) % 7;
			} 
		} catch (ParseException e) {
		}

		// Earlier content of fl_Days is removed first, so repeated updates do not stack grids.
		flatView.removeAllViews(R.id.fl_Days);

		// Uses the same size as the picture bitmap: 2.5 times the widget width in pixels by
		// mContentHeight.
		Bitmap mCalendarBitmap = PictureUtils.getViewBitmap(
				calendariumPlain,
				Math.round(mWidgetWidthPerOrientation*mDensity*2.5f),
				(int) mContentHeight);
		
		// use new Remote view since the ImageviewID is present only once:
		RemoteViews calendariumImage = new RemoteViews(getApplicationContext().getPackageName(), R.layout.calendarium_image);
		calendariumImage.setImageViewBitmap(R.id.iv_Days,   mCalendarBitmap);

		flatView.addView(R.id.fl_Days,calendariumImage);

	}
	
	/**
	 * Renders an inflated calendarium_grid with 7 columns, or 14 in the square layout, to a bitmap
	 * and places it in fl_Days the same way as setCalendarTextsBitmap; the grid shows whatever the
	 * layout resource defines.
	 */
	private void setCalendarTextsBitmapLocale(Context context, RemoteViews flatView, SparseArray<EventInterface> Events, SingleWidgetState wdgState) {

		GridView calendarGrid = (GridView) mLayoutInflator.inflate(R.layout.calendarium_grid,null);
		Bitmap mCalendarBitmap;

		int mNbrCol = 7;
		if (mAspectRatio==SQUARE) {							

			mNbrCol=14;//6*2;
		}

		calendarGrid.setNumColumns(mNbrCol);	

		flatView.removeAllViews(R.id.fl_Days);

		mCalendarBitmap = PictureUtils.getViewBitmap(calendarGrid,Math.round(mWidgetWidthPerOrientation*mDensity*2.5f), (int) mContentHeight);
		
		// use new Remote view since the ImageviewID is present only once:
		RemoteViews calendariumImage = new RemoteViews(getApplicationContext().getPackageName(), R.layout.calendarium_image);
		calendariumImage.setImageViewBitmap(R.id.iv_Days,   mCalendarBitmap);

		flatView.addView(R.id.fl_Days,calendariumImage);

	}


	/**
	 * Sets a text size in dip on a RemoteViews text view; setTextViewTextSize requires API 16.
	 */
	@TargetApi(16)
	private void setTextViewTextSizeApi16(RemoteViews flatView, int viewId,
			float textSize) {
		flatView.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, textSize);
		
	}

	/**
	 * Appends one day cell to dayColumn and returns that same column. Color priority: today
	 * (current month, not faded) with a tinted rectangle; then a birthday with a tinted oval;
	 * then, for other days, the event color, then Sunday or Saturday colors, each with a faint
	 * variant for faded days.
	 */
	@SuppressLint("NewApi")
	private ViewGroup addDay(
			ViewGroup dayColumn,
			int mDay,  
			boolean bIsSaturday, boolean bIsSunday, boolean bIsFaded,
			SparseArray<EventInterface> Events, SingleWidgetState wdgState) {

		FrameLayout mDayWithNbr = (FrameLayout) mLayoutInflator.inflate(R.layout.calender_day_num_plain,null);   
		
		FrameLayout mDropDayLayout = (FrameLayout) mDayWithNbr.findViewById(R.id.lyt_CalDayNumInner);
		
		// Events are keyed by day of month; faded days from neighbouring months never count as
		// events, even if the same number has one.
		int hasEvent = 0;
		EventInterface event = Events.get(mDay);
		if (event !=null && !bIsFaded) {
			hasEvent = 1;
		} else {
			hasEvent = 0;
		}

		int mBaseTextColor = mDayCol;
		boolean mIsBirthday = false;
		// Today only matches while the displayed month and year are the current ones.
		if ((wdgState.getmDisplayMonth()==mCurrentMonth) && (wdgState.getmDisplayYear() ==mCurrentYear) 
				&&(mDay==mCurrentDay) && !bIsFaded) { // current day with rectangle
			// 	render a rectangle in background color
			if (mDayFramesEnabled) {
				Drawable mDrawable = getResources().getDrawable(R.drawable.rect);
				mDrawable.setColorFilter(new PorterDuffColorFilter(mCurrentDayCol, PorterDuff.Mode.MULTIPLY));
				// build background layer list and add it as drawable to TVs:						
				if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN) {
					mDropDayLayout.setBackground(mDrawable );
				} else {
					mDropDayLayout.setBackgroundDrawable(mDrawable);
				}
			}
			mBaseTextColor = mCurrentDayCol;
		} else if ((!bIsFaded) && mShowBirthdays && (mBirthDays[wdgState.getmDisplayMonth()] !=null) 
				&&mBirthDays[wdgState.getmDisplayMonth()].containsKey(mDay)) {
			// Birthdays are looked up in the displayed month's map, so other months mark their own
			// birthdays too.
			if (mDayFramesEnabled) {
				Drawable mDrawable = getResources().getDrawable(R.drawable.oval);
				mDrawable.setColorFilter(new PorterDuffColorFilter(mBirthdayCol, PorterDuff.Mode.MULTIPLY));
				// build background layer list and add it as drawable to TVs:						
				if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN) {
					mDropDayLayout.setBackground(mDrawable );
				} else {
					mDropDayLayout.setBackgroundDrawable(mDrawable);
				}
			}
			mBaseTextColor = mBirthdayCol;
			mIsBirthday = true;
		} else if (bIsFaded) {
			mBaseTextColor = mDayFaintCol;
		}

		// Today and birthdays keep their colors; every other day may be recolored for an event or
		// a weekend.
		if (!((wdgState.getmDisplayMonth()==mCurrentMonth) && (wdgState.getmDisplayYear() ==mCurrentYear) 
				&&(mDay==mCurrentDay)) && mIsBirthday==false) {
			// overwrite with event or sat/sun color
			if (hasEvent > 0) {
				mBaseTextColor = mEventsCol;
			} else if (bIsSunday) {
				if (!bIsFaded)										
					mBaseTextColor = mSundayCol ;
				else 
					mBaseTextColor = mSundayFaintCol;
			} else if (bIsSaturday) {
				if (!bIsFaded)										
					mBaseTextColor = mSaturdayCol ;
				else 
					mBaseTextColor = mSaturdayFaintCol;									
			}
		}
		
		ImageView dayNumView = (ImageView) mDayWithNbr.findViewById(R.id.ivCalDayNum);

		// spaces around the day number leave room for the event marker
		String mDayEventMarker = " ";
		// The default marker pads the number with one space on each side, e.g. " 5 "; a marker
		// drawable is set only for style values above 1, ic_red_cross unless 3 to 7 pick another.
		if (hasEvent > 0 && mShowEvents>1) {
			int mRes = R.drawable.ic_red_cross;
			switch (mShowEvents) {
			case 1: mDayEventMarker = "";
			break;
			case 2: mRes = R.drawable.ic_red_cross;
			// Style 2 drops the padding for days above 11, e.g. 23 has no spaces, while 10 and 11
			// keep them.
			if (mDay > 10 && mDay != 11) {
				mDayEventMarker = "";
			}
			break;
			case 3: mRes = R.drawable.ic_rect;
			break;
			case 4: mRes = R.drawable.ic_oval;
			break;
			case 5: mRes = R.drawable.ic_heart;
			break;
			case 6: mRes = R.drawable.ic_star;
			break;
			case 7: mRes = R.drawable.ic_sun;
			break;
			}	


			// MULTIPLY tints the marker drawable with the marker color.
			Drawable mDrawable = getResources().getDrawable(mRes);
			mDrawable.setColorFilter(new PorterDuffColorFilter(mEventMarkerCol, PorterDuff.Mode.MULTIPLY));
			// build background layer list and add it as drawable to TVs:						
			if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN) {
				dayNumView.setBackground(mDrawable );
			} else {
				dayNumView.setBackgroundDrawable(mDrawable);
			}

		}

		// The day number is drawn as a bitmap, so the custom font and antialiasing work inside
		// RemoteViews.
		Bitmap calendarDayBitmap = PictureUtils.getFontBitmap(getApplicationContext(), mDayEventMarker + mDay +mDayEventMarker, mBaseTextColor, mCalTextSize, false, mFontTypeface, mDoAntialiasing);
		dayNumView.setImageBitmap(calendarDayBitmap);
		
		dayColumn.addView(mDayWithNbr);

		return dayColumn;

	}


	/**
	 * Returns the weekday name for mDayOrdinals[day] as styled text, bold when that ordinal is 1
	 * (Calendar.SUNDAY).
	 */
	static Spanned getStyledDay(int [] mDayOrdinals, int day, int length, String locale) {

		
		String sday = DateUtils.getDayOfWeekString( mDayOrdinals[day], length);
		StringBuffer sb = new StringBuffer();
		if (mDayOrdinals[day] !=1) {			
			sb.append(sday);			
		} else {
			sb.append("<b>");
			sb.append(sday);
			sb.append("</b>");
		}
		return  Html.fromHtml(sb.toString());
	}





	/**
	 * Links the day grid to the calendar app at the first day of the displayed month, and when a
	 * contact has a birthday today, links the header and caption to that contact.
	 */
	private void setCalendarEvents(Context context, RemoteViews flatView, int appWidgetId, SingleWidgetState singleWidgetState) {

		Calendar cal = Calendar.getInstance();
		int mDisplayMonth = singleWidgetState.getmDisplayMonth();
		int mDisplayYear=singleWidgetState.getmDisplayYear();
		// Only year, month and day are set, so the time of day stays at the current time.
		cal.set(mDisplayYear, mDisplayMonth,1);
		Uri.Builder builder = new Uri.Builder();
		// From API 14 the URI builds on CalendarContract.CONTENT_URI, and before that on the
		// com.android.calendar content authority; both get time and the milliseconds appended.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {		
			builder = getCalendarBuilderAPI14(); 
		} else {
			builder.scheme("content").authority("com.android.calendar");
		}
		builder.appendPath("time");
		ContentUris.appendId(builder, cal.getTimeInMillis());
		Intent intent = new Intent(Intent.ACTION_VIEW)
		.setData(builder.build())
		.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId)
		.setAction(Intent.ACTION_VIEW);

		// Before Honeycomb the intent targets the calendar's agenda activity explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			intent.setClassName("com.android.calendar", "com.android.calendar.AgendaActivity");	
		}

		// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent with this widget's
		// ID.
		PendingIntent linkToCalendarApp = PendingIntent.getActivity(context,
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
		flatView.setOnClickPendingIntent(R.id.fl_Days, linkToCalendarApp);


		// Uses today's month and day whatever month is displayed.
		if (mShowBirthdays && mBirthDays[mCurrentMonth] != null && mBirthDays[mCurrentMonth].containsKey(mCurrentDay)) {
			Bundle birthdayPerson = mBirthDays[mCurrentMonth].get(mCurrentDay);
			@SuppressWarnings("unused")
			String mLookupKey = birthdayPerson.getString("LOCKUP_KEY");
			Long mContactId = birthdayPerson.getLong("CONTACT_ID");

			Intent bdintent = new Intent(Intent.ACTION_VIEW);
			// The contact is opened by its ID under the Contacts content URI.
			Uri mLookUpUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
			bdintent.setData(mLookUpUri);				
			PendingIntent linkToContactsApp = PendingIntent.getActivity(context,
					0, bdintent, PendingIntent.FLAG_UPDATE_CURRENT);  

			flatView.setOnClickPendingIntent(R.id.ivMonth,linkToContactsApp);
			flatView.setOnClickPendingIntent(R.id.ivCaption,linkToContactsApp);
		}


	}




	/**
	 * Kept in its own method so the API 14 target annotation covers only this call.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static Uri.Builder getCalendarBuilderAPI14() {
		return CalendarContract.CONTENT_URI.buildUpon();
	}


	/**
	 * Reads the host's stored size options for one widget; requires API 16.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Bundle getAppWidgetoptions(
			android.appwidget.AppWidgetManager appWidgetManager, int appWidgetId) {

		return appWidgetManager.getAppWidgetOptions(appWidgetId);	
	}

	/**
	 * Subclasses attach the click target that opens their configuration.
	 */
	protected abstract void setConfigEvent(Context context, RemoteViews views, int appWidgetId);

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Subclasses return all widget IDs to update when no single ID is given.
	 */
	protected abstract   int [] getAppWidgetIDs(AppWidgetManager appWidgetManager);




	/**
	 * Returns the largest size, stepping down by 0.5 from maxTextSize, at which the text is not
	 * ellipsized within width pixels, divided by mTextUserScaleFactor. e.g. max 14 and min 8: if
	 * 12.5 is the first size that fits, three steps happen and 12.5 / 0.77 ≈ 16.2 is returned. If
	 * even minTextSize does not fit, the loop stops at the first size below it.
	 */
	public float shrinkTextToFit(float width, CharSequence text, float maxTextSize, float minTextSize) {
		TextView view = new TextView(this);
		if (mFontTypeface!=null)
			view.setTypeface(mFontTypeface);
		// TextView.setTextSize takes sp, so the measured width follows the user's font scale and
		// the current typeface.
		view.setTextSize(maxTextSize);
		view.setWidth((int) width);
		CharSequence mEllipsized = TextUtils.ellipsize(text, view.getPaint(), width, TextUtils.TruncateAt.END);
		//Label shrinking ( reduce font size until it fits
		while (!text.equals(mEllipsized)){
			maxTextSize = maxTextSize - 0.5f;
			if (maxTextSize < minTextSize)
				break;
			view.setTextSize(maxTextSize);
			mEllipsized = TextUtils.ellipsize(text, view.getPaint(), width, TextUtils.TruncateAt.END);        
		}
		return maxTextSize/mTextUserScaleFactor;

	}



	/**
	 * Fits the sample weekday line, doubled for the square layout's two weeks, into the width in
	 * dp converted with scaledDensity, between the maximum and minimum size resources.
	 */
	private float calcCalTextSize(int AspectRatio, float width) {
		String mWeekDays = WEEKDAY_NAMES_TEMPLATE;

		if(AspectRatio == SQUARE) {
			// two weeks side by side
			mWeekDays +=  " " +WEEKDAY_NAMES_TEMPLATE;
		}

		return shrinkTextToFit(width*mScaledDensity,mWeekDays , getResources().getDimension(R.dimen.max_cal_text_size), getResources().getDimension(R.dimen.min_cal_text_size));
	}




	/**
	 * For the zero-based month id, resolves a caption string resource and a picture drawable
	 * resource whose IDs are stored as decimal strings. Without a picture ID, the drawable named
	 * missing_picture is used, and the result stays null when that lookup returns 0.
	 */
	@SuppressWarnings("unused")
	private Bitmap getPictureFromAssets(int id, SingleWidgetState wdgState) {

		Bitmap mBackgroundBitmap;
		String mPictureFileName;

		mPictureFileName = mWidgetState.getMainPictureCaptions()[id];
		if (mPictureFileName != null && mPictureFileName.length() > 0) {
			int resId = Integer.parseInt(mPictureFileName);   
			mPictureFileName =  getResources().getString(resId);
		}
		wdgState.setCaption(mPictureFileName);

		// getIdentifier returns 0 when no resource has that name, which the check below treats as
		// no picture.
		mPictureID  = getResources().getIdentifier("missing_picture", "drawable",
				"de.quanolin.android.picturecalendar");

		mPictureFileName = mWidgetState.getMainPicturesPaths()[id];
		if (mPictureFileName != null && mPictureFileName.length() > 0) {
			int resId = Integer.parseInt(mPictureFileName);
			mPictureID = resId;
		}
		mBackgroundBitmap = null;
		if (mPictureID > 0 ) {
			mBackgroundBitmap = PictureUtils.decodeSampledBitmapFromResource(getResources(), mPictureID, Math.round(mWidgetWidthPerOrientation), Math.round(mContentHeight));
		}

		return mBackgroundBitmap;
	}


	private SingleWidgetState getPictureFromFileWeb(boolean bRandomize, SingleWidgetState wdgState, int appWidgetId) {

		String mPictureFileName;

		// get another position in list if randomize is on:
		int id = wdgState.getmDisplayMonth();
		// Randomization needs both the setting and a qualifying action from handleAppWidgetId; the
		// index used is saved as PREFS_CURRENT_PIC_MONTH.
		if (mRandomizePicturesEnabled && bRandomize)
			id = getRandomizedPictureMonth();

		// save current month to preferences for background service:
		mSharedPrefs.edit().putInt("PREFS_CURRENT_PIC_MONTH", id).apply();

		mPictureFileName = mWidgetState.getMainPicturesPaths()[id];
		wdgState.setCaption(mWidgetState.getMainPictureCaptions()[id]);

		if (mPictureFileName != null && mPictureFileName.length() > 0) {

			// A value of the form folder_ plus a name points to a folder, e.g. folder_Holiday
			// looks in Holiday, and PictureUtils.getImageFromFolder picks the file from it.
			if (mPictureFileName.startsWith("folder_")) {
				String mFolderName = mPictureFileName.substring(mPictureFileName.indexOf("_")+1);
				// the file will be dynamically looked up from this folder

				mPictureFileName = PictureUtils.getImageFromFolder(this, mFolderName, -1);

			}

			// An empty path skips decoding, leaving the bitmap as the caller set it, so the
			// placeholder drawable shows later.
			wdgState.setBm(PictureUtils.decodeSampledBitmapFromFile(mPictureFileName, mWidgetWidthPerOrientation,mWidgetHeightPerOrientation,mDensity));
			if (wdgState.getBm()==null) {
				// could not open picture
				wdgState.setCaption( getResources().getString(R.string.errorPictureMissing));
				// A failed decode shows the missing-picture drawable sized to the longer screen
				// side in dp, with an error caption.
				wdgState.setBm(PictureUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.missing_picture, (int) mLargerSizeDP, (int) mLargerSizeDP));
			}
		}


		return wdgState;
	}

	/**
	 * Returns a random month index among those with a non-empty picture path, each equally likely;
	 * with none, today's month.
	 */
	private int getRandomizedPictureMonth() {
		int mCurrentMonthView =   mCurrentMonth;

		Vector<Integer> picsAvailable = new Vector<Integer>();
		for (int i = 0; i <= 11;i++) {
			if (mWidgetState.getMainPicturesPaths()[i] != null && mWidgetState.getMainPicturesPaths()[i].length() > 0) {
				picsAvailable.add(i);
			} 
		}
		int nbrPics = picsAvailable.size();
		if (nbrPics > 0)
			mCurrentMonthView = picsAvailable.elementAt(mRandomGenerator.nextInt(nbrPics));

		return mCurrentMonthView;
	}


	/**
	 * Posts a notification for the contact whose birthday is today; tapping it opens that contact,
	 * and an inbox list shows up to four later birthdays from the rest of this year. mBirthDays
	 * must hold an entry for today, which onStartCommand checks before calling.
	 */
	private void showBirthdayNotification(Context context) {

		Bundle bdayperson = mBirthDays[mCurrentMonth].get(mCurrentDay);
		String mLookupKey = bdayperson.getString("LOCKUP_KEY");
		String mContactName = bdayperson.getString("CONTACT_NAME");
		Long mContactId = bdayperson.getLong("CONTACT_ID");
		
		// The ID comes from the contact ID, so a new notification for the same contact replaces
		// the old one.
		int notificationId = PictureCalDateUtils.safeLongToInt(mContactId);
		
		// generate simple notification (one line) first:
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri mLookUpUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
		intent.setData(mLookUpUri);		

		// opens the contact of the birthday person
		PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(),0,intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap mContactImage = PictureUtils.loadContactPhoto(getApplicationContext(), mContactId,64,64,mDensity); 

		// fill in the icon/title/description we want to display in the notification drawer
		mBuilder
		.setContentIntent(resultPendingIntent)				
		.setContentTitle(mContactName)
		.setContentText(getResources().getString(R.string.msgBirthday)) 
		.setOnlyAlertOnce(true)
		.setSmallIcon(R.drawable.ic_stat_birthday)
		.setLargeIcon(mContactImage)

		.setAutoCancel(true)
		.setWhen(new Date().getTime());



		// add up to 4 upcoming birthdays to notification:
		android.support.v4.app.NotificationCompat.InboxStyle  mStylePerson   = 
				new  NotificationCompat.InboxStyle();
		// The expanded view has its own title with the contact's name and a summary line.
		mStylePerson.setSummaryText(getResources().getString(R.string.msgNextBirthdays));
		String mTitle = String.format(getResources().getString(R.string.msgBirthdayTitleBig),mContactName);
		
		
		mStylePerson.setBigContentTitle(mTitle);

		// The scan starts with today's month, where only days after today count; later months
		// contribute all their days in ascending order.
		int month = mCurrentMonth;
		SimpleDateFormat mSdfMMDD = new SimpleDateFormat("MM-dd");

		String mLine = "";
		HashMap<Integer,Bundle> mBirthMonth = mBirthDays[month];
		Set<Integer> keys = mBirthMonth.keySet();
		ArrayList<Integer> sortedKeys = new ArrayList<Integer>(keys);
		Collections.sort(sortedKeys);
		SimpleDateFormat mSdfDM = new SimpleDateFormat(getResources().getString(R.string.formatDayMonth));
		mLine = getResources().getString(R.string.msgBirthdayBig);
		mStylePerson.addLine(mLine);

		// nbrBirthday starts at 1 and stops at 5, so at most four lines follow the header line;
		// month 12 ends the scan, so nothing wraps into next year.
		for (int nbrBirthday =1; nbrBirthday<5 && month < 12;) {

			for (Integer birthDay : sortedKeys) {

				if (((month>mCurrentMonth) || (birthDay > mCurrentDay)) && (nbrBirthday < 5) && (mBirthMonth!=null))  {
					Bundle bdayPerson = mBirthMonth.get(birthDay);
					// The last five characters hold month and day in both stored formats, since
					// yyyy-MM-dd and --MM-dd both end in MM-dd, which is then reformatted with the
					// formatDayMonth pattern.
					String strBirthDate = bdayPerson.getString("CONTACT_BDAY");
					// check formats used: 1999-12-24 or --12-24

					String strMonthDay = strBirthDate.substring(strBirthDate.length()-5, strBirthDate.length());
					Date theDate;
					try {
						// Unparseable entries are logged and skipped without using up one of the
						// four lines.
						theDate = mSdfMMDD.parse(strMonthDay);
						mLine =  mSdfDM.format(theDate);		

						CharSequence personName = bdayPerson.getCharSequence("CONTACT_NAME");

						mLine = mLine + " : "+ personName;

						mStylePerson.addLine(mLine);

						nbrBirthday++;
					} catch (ParseException e) {
						Log.e(TAG, "Error parsing date, skipping birthday!");
					}
				}            			

			}
			// now change month and get map for next month:
			// skip months without birthdays
			month++;
			// Empty months are skipped up to November; month 11 is taken as is, and a null map
			// there only makes the next pass add nothing.
			while ((month < 11) && (mBirthDays[month] == null)) {
				month++;
			}
			mBirthMonth = month < 12 ? mBirthDays[month] : null;
			if (mBirthMonth != null) {
				keys = mBirthMonth.keySet();
				sortedKeys = new ArrayList<Integer>(keys);
				Collections.sort(sortedKeys);
			}
		} 


		// add rich content format to notification:
		mBuilder.setStyle(mStylePerson);

		// Sound and vibration are added only when their preferences are on.
		if (mPlayBirthdayNotificationSound) {
			Uri notificationSoundUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			mBuilder.setSound(notificationSoundUri);

		}
		if (mBirthdayNotificationVibration ) {
			// Android vibration pattern in milliseconds: wait 100, vibrate 200, pause 100, vibrate
			// 500.
			long[] vibratePattern=new long[] {100,200,100,500};

			mBuilder.setVibrate(vibratePattern);

		}

		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = 
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		mNotifyMgr.notify(notificationId, mBuilder.build());


	}	


}
