package de.quanolin.android.picturecalendar.dbo;

import android.content.UriMatcher;

import de.quanolin.android.picturecalendarlib.dbo.PicCalContentProviderTemplate;

import java.util.HashMap;

/**
 * THis class provides access to the data under our content authority.
 */
public class PicCalContentProvider extends PicCalContentProviderTemplate {
  /**
   * Must match the authority in MonthsContract.MONTHS_URI.
   */
  public static String AUTHORITY = "de.quanolin.android.picturecalendar.provider";

  private static final int MONTHS = 1;

  private static final int MONTH_ID = 2;

  static {
    // "months" matches the whole table and "months/#" one row by its numeric id.
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    sUriMatcher.addURI(AUTHORITY, "months", MONTHS);
    sUriMatcher.addURI(AUTHORITY, "months/#", MONTH_ID);

    // Each exposed column maps to a column of the same name.
    sMonthsProjectionMap = new HashMap<String, String>();
    sMonthsProjectionMap.put("_id", "_id");
    sMonthsProjectionMap.put("ID_MONTH", "ID_MONTH");
    sMonthsProjectionMap.put("ID_CONF", "ID_CONF");
    sMonthsProjectionMap.put("PATH_MAINPIC", "PATH_MAINPIC");
    sMonthsProjectionMap.put("PATH_SUBPIC1", "PATH_SUBPIC1");
    sMonthsProjectionMap.put("PATH_SUBPIC2", "PATH_SUBPIC2");
    sMonthsProjectionMap.put("CAPTION", "CAPTION");
  }

  /**
   * default CTOR. The Uri points to the months table. Change this Uri to point to a different table.
   */
  public PicCalContentProvider() {
    // This Uri selects the table the template provider works on.
    setContentURI(MonthsContract.MONTHS_URI);
  }
}
