/*
 * Abstract content provider that keeps per-configuration month rows in a SQLite table "months" in
 * the database "Configuration". Subclasses must fill the static URI matcher and projection map and
 * call setContentURI before the provider is used. query, getType, insert, delete and update all
 * dispatch on the matcher codes. Writes hold sDataLock only around the database call and then
 * notify observers of the URI. saveConfig and loadConfig turn a WidgetState into twelve rows and
 * back through a ContentResolver, so they reach this provider's insert and query when contentUri
 * points at it.
 */
package de.quanolin.android.picturecalendarlib.dbo;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.quanolin.android.picturecalendarlib.WidgetState;
import de.quanolin.android.picturecalendarlib.dbo.PicCalendarTemplate.Months;

import java.util.HashMap;

/**
 * Subclasses set the URI matcher (1 = months, 2 = months/#), the projection map and the content URI.
 */
public abstract class PicCalContentProviderTemplate extends ContentProvider {

	/**
	 * Static, so one matcher serves every instance. It is null until a subclass sets it, and every
	 * URI-handling method calls match on it.
	 */
	protected static UriMatcher sUriMatcher;

	/**
	 * Maps the column names a caller asks for in query to the SQL used for them.
	 */
	protected static HashMap<String, String> sMonthsProjectionMap;

	/** Held while the database is written, and while the backup agent reads it. */
	public static final Object sDataLock = new Object();

	private static final String DATABASE_NAME = "Configuration";

	/**
	 * Raising this value runs onUpgrade, which drops the table and every stored month with it.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String MONTHS_TABLE_NAME = "months";

	private static final int MONTHS = 1;

	private static final int MONTH_ID = 2;

	/**
	 * Base URI for the ids that insert returns and the target of saveConfig and loadConfig. It is
	 * null until setContentURI is called.
	 */
	private Uri contentUri;

	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The two sub-picture columns are created here, but saveConfig and loadConfig neither
			// write nor read them.
			db.execSQL("CREATE TABLE " + MONTHS_TABLE_NAME + " ("
					+ Months.COLUMN_ID + " INTEGER PRIMARY KEY,"
					+ Months.COLUMN_ID_MONTH + " INTEGER,"
					+ Months.COLUMN_ID_CONFIG + " INTEGER,"
					+ Months.COLUMN_PATH_MAINPIC + " TEXT,"
					+ Months.COLUMN_PATH_SUBPIC1 + " TEXT,"
					+ Months.COLUMN_PATH_SUBPIC2 + " TEXT,"
					+ Months.COLUMN_CAPTION + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + MONTHS_TABLE_NAME);
			onCreate(db);
		}
	}

	public void setContentURI(Uri contentUri) {
		this.contentUri = contentUri;
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper. The database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(MONTHS_TABLE_NAME);
		qb.setProjectionMap(sMonthsProjectionMap);
		switch (sUriMatcher.match(uri)) {
		case MONTHS:
			break;
		case MONTH_ID:
			// Limits the query to the row id in the last path segment; for example, a URI ending
			// in /months/7 adds "COLUMN_ID=7".
			qb.appendWhere(Months.COLUMN_ID + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String orderBy = TextUtils.isEmpty(sortOrder) ? Months.DEFAULT_SORT_ORDER : sortOrder;
		Cursor c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
		// Lets the cursor's observers see the notifyChange calls that insert, update and delete
		// make.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case MONTHS:
			return Months.CONTENT_TYPE;
		case MONTH_ID:
			return Months.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows can be inserted only through the collection URI; a single-row URI is rejected.
		if (sUriMatcher.match(uri) != MONTHS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long rowId;
		synchronized (sDataLock) {
			// The null-column hack lets an empty ContentValues still insert a row, with the main
			// picture path set to null.
			rowId = mOpenHelper.getWritableDatabase().insert(MONTHS_TABLE_NAME, Months.COLUMN_PATH_MAINPIC, values);
		}
		Uri monthUri = ContentUris.withAppendedId(contentUri, rowId);
		getContext().getContentResolver().notifyChange(monthUri, null);
		return monthUri;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		synchronized (sDataLock) {
			count = mOpenHelper.getWritableDatabase().delete(MONTHS_TABLE_NAME, whereForUri(uri, where), whereArgs);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count;
		synchronized (sDataLock) {
			count = mOpenHelper.getWritableDatabase().update(MONTHS_TABLE_NAME, values, whereForUri(uri, where), whereArgs);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private String whereForUri(Uri uri, String where) {
		switch (sUriMatcher.match(uri)) {
		case MONTHS:
			return where;
		case MONTH_ID:
			// For a URI ending in /5 with where "x=1", this gives "COLUMN_ID=5 AND (x=1)". The
			// parentheses keep an OR in the caller's clause from escaping the id limit.
			return Months.COLUMN_ID + "=" + uri.getLastPathSegment() + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Replaces every row of idConf: it deletes them, then inserts months 0 to 11. Both WidgetState
	 * arrays must therefore hold at least twelve entries.
	 */
	public void saveConfig(ContentResolver contentResolver, int idConf, WidgetState widgetState) {
		String[] idArgs = new String[] { Integer.toString(idConf) };
		contentResolver.delete(contentUri, Months.COLUMN_ID_CONFIG + "=?", idArgs);
		for (int month = 0; month < 12; month++) {
			ContentValues values = new ContentValues();
			values.put(Months.COLUMN_ID_CONFIG, idConf);
			values.put(Months.COLUMN_ID_MONTH, month);
			values.put(Months.COLUMN_PATH_MAINPIC, widgetState.getMainPicturesPaths()[month]);
			values.put(Months.COLUMN_CAPTION, widgetState.getMainPictureCaptions()[month]);
			contentResolver.insert(contentUri, values);
		}
	}

	public WidgetState loadConfig(ContentResolver contentResolver, int idConf) {
		// Starts from a new WidgetState, so months without a stored row keep whatever new
		// WidgetState holds, and a null cursor returns it unchanged.
		WidgetState widgetState = new WidgetState();
		Cursor cursor = contentResolver.query(contentUri,
				new String[] { Months.COLUMN_ID_MONTH, Months.COLUMN_PATH_MAINPIC, Months.COLUMN_CAPTION },
				Months.COLUMN_ID_CONFIG + "=?", new String[] { Integer.toString(idConf) }, Months.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int month = cursor.getInt(0);
				// The stored month number is used as the array index, so rows may arrive in any
				// order.
				widgetState.getMainPicturesPaths()[month] = cursor.getString(1);
				widgetState.getMainPictureCaptions()[month] = cursor.getString(2);
			}
			cursor.close();
		}
		return widgetState;
	}
}
