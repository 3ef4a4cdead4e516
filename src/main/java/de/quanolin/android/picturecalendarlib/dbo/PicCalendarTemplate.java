/*
 * Defines the schema constants for the months table of the templates database: column names, MIME
 * types and a default sort order. Months implements BaseColumns, so COLUMN_ID equals the standard
 * _id column, and its private constructor means it is never instantiated outside the class.
 */
package de.quanolin.android.picturecalendarlib.dbo;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema of the templates database.
 */
public abstract class PicCalendarTemplate {

    public static final class Months implements BaseColumns {
        
        public Uri CONTENT_URI = Uri.parse("content://missingauthority/months");

        /**
         * Sorts rows by the column named in COLUMN_ID_MONTH, ascending, so this literal must stay
         * in step with that constant.
         */
        public static final String DEFAULT_SORT_ORDER = "ID_MONTH ASC";

        private Months() {
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.quanolin.android.picturecalendar.months";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.quanolin.android.picturecalendar.month";

        public static final String COLUMN_ID = "_id";

        public static final String COLUMN_ID_MONTH = "ID_MONTH";

        public static final String COLUMN_PATH_MAINPIC = "PATH_MAINPIC";

        public static final String COLUMN_PATH_SUBPIC1 = "PATH_SUBPIC1";

        public static final String COLUMN_PATH_SUBPIC2 = "PATH_SUBPIC2";
        
        public static final String COLUMN_CAPTION = "CAPTION";

        public static final String COLUMN_ID_CONFIG = "ID_CONF";

    }
}
