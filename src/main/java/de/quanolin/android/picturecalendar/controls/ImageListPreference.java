/*
 * Extends ThemedListPreference so that its dialog shows each entry with a picture. The constructor
 * turns a string array of image paths, named by the last styled attribute, into drawable ids by
 * file name. onCreateDialogView builds the list with a CheckedImageAdapter and hands item clicks
 * to the parent's onItemClick, which stores the choice.
 */
package de.quanolin.android.picturecalendar.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.quanolin.android.picturecalendar.R;

public class ImageListPreference extends ThemedListPreference {
    private int[] imageResIds = null;
    private CharSequence dialogTitle;

    public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
        final int cnt = attributes.getIndexCount();

        // Takes the array resource id from the last attribute index present in the styled set.
        int stringArrayId = attributes.getResourceId(cnt-1, -1);
        String[] pictureIds = context.getResources().getStringArray(stringArrayId);

        imageResIds = new int[pictureIds.length];

        for(int i = 0; i < pictureIds.length; i++) {
            // Strips the directory and extension, so "img/sun.png" becomes "sun", which is then
            // looked up as a drawable in this package; getIdentifier returns 0 when no drawable
            // has that name.
            String fileName = pictureIds[i].substring(pictureIds[i].lastIndexOf('/') + 1, pictureIds[i].lastIndexOf('.'));
            imageResIds[i] = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
        }

        attributes.recycle();
    }

    @Override
    protected View onCreateDialogView()
    {
        int selectedIndex = 0;
        View v = View.inflate(getContext(), R.layout.dialog_settings_radiogroup, null);

        SharedPreferences pref = getSharedPreferences();
        // Falls back to "1" when nothing is stored. findIndexOfValue returns -1 for a value that
        // matches no entry, and then no row is checked.
        String strPrefVal = pref.getString(getKey(), "1");
        selectedIndex = findIndexOfValue(strPrefVal);

        dialogTitle = getDialogTitle();
        if(dialogTitle == null)
            dialogTitle = getTitle();
        ((TextView)v.findViewById(R.id.dialog_title)).setText(dialogTitle);

        ListView lv = (ListView)v.findViewById(android.R.id.list);
        lv.setAdapter(new CheckedImageAdapter(getContext(), R.layout.image_list_item, getEntries(), imageResIds, selectedIndex));

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // ThemedListPreference.onItemClick records the position and closes the dialog as a
        // positive result, so one tap both chooses and saves.
        lv.setOnItemClickListener(this);

        return v;
    }

}
