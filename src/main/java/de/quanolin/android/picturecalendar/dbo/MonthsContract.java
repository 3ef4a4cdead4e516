package de.quanolin.android.picturecalendar.dbo;

import android.net.Uri;

import de.quanolin.android.picturecalendarlib.dbo.PicCalendarTemplate;

/**
 * Class MonthsContract for accessing the months table.
 */
public final class MonthsContract extends PicCalendarTemplate {

  /**
   * Its authority must match PicCalContentProvider.AUTHORITY, or the provider will not resolve it.
   */
  public static Uri MONTHS_URI = Uri.parse("content://de.quanolin.android.picturecalendar.provider/months");

}
