/*
 * Queries the calendar provider's event instances inside a time window and returns them keyed by
 * day of month.
 */
package de.quanolin.android.picturecalendarlib.entity;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Instances;
import android.util.SparseArray;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class EventAPI14 extends Event
{

    /**
     * The column order here fixes the cursor indexes 0 to 4 used in the constructor call below.
     */
    private static final String[] PROJECTION = new String[] {
            Instances.EVENT_ID, Instances.BEGIN, Instances.END, Instances.RRULE, Instances.TITLE };

    public EventAPI14(long id, long dtStart, long dtEnd, String rRule, String title)
    {
        super(id, dtStart, dtEnd, rRule, title);
    }

    /** Keyed by their day of month; the first instance of a day is kept. */
    public static SparseArray<EventInterface> getEventsForQuery(String selection, String[] selectionArgs,
            String sortOrder, ContentResolver cr, long begin, long end)
    {
        SparseArray<EventInterface> returnValue = new SparseArray<EventInterface>();
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the window's begin and end, in milliseconds, as two appended
        // path segments.
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);

        Cursor cursor = cr.query(builder.build(), PROJECTION, selection, selectionArgs, sortOrder);
        if (cursor == null)
        {
            return returnValue;
        }
        // Uses the default time zone. Only the day of month is taken, so in a window spanning two
        // months, events on January 5 and February 5 share key 5, and only the one that comes
        // first in sortOrder is kept.
        Calendar cal = Calendar.getInstance();
        while (cursor.moveToNext())
        {
            EventAPI14 event = new EventAPI14(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
                    cursor.getString(3), cursor.getString(4));
            cal.setTimeInMillis(event.getDtStart());
            int day = cal.get(Calendar.DAY_OF_MONTH);
            if (returnValue.get(day) == null)
            {
                returnValue.put(day, event);
            }
        }
        cursor.close();
        return returnValue;
    }
}
