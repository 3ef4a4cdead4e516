/*
 * A list preference whose dialog shows an image beside each entry. The constructor turns a string
 * array of image paths, named by a styled attribute, into drawable resource ids by file base name,
 * and the dialog builder passes those ids with the entries and the currently saved index to
 * ImageListAdapter.
 */
package de.quanolin.android.picturecalendarlib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import de.quanolin.android.picturecalendarlib.LayoutResources;
import de.quanolin.android.picturecalendarlib.StyleableResources;

public class ImageListPreference extends ListPreference {
	
	private int[] drawableIds = null;
	
    public ImageListPreference(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableResources.ImageListPreference);
            // The styleable index read is the number of attributes present minus one, and the
            // resource it names must be a string array.
            String[] imageList = context.getResources().getStringArray(a.getResourceId(a.getIndexCount()-1, -1));
            this.drawableIds = new int[imageList.length];
            for (int i = 0; i < imageList.length; i++) {
            	// Keeps only the base file name, so "res/drawable/sun.png" becomes "sun".
            	imageList[i] = imageList[i].substring(imageList[i].lastIndexOf('/') + 1, imageList[i].lastIndexOf('.'));
            	// getIdentifier returns 0 when no drawable of that name exists in this package.
            	this.drawableIds[i] = context.getResources().getIdentifier(imageList[i], "drawable", context.getPackageName());
			}
            a.recycle();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // With nothing saved, "1" is looked up; findIndexOfValue gives -1 when no entry value
        // matches, so no row is marked.
        int selectedIndex = findIndexOfValue(getSharedPreferences().getString(getKey(), "1"));
        builder.setAdapter(new ImageListAdapter(getContext(), LayoutResources.image_list_item, getEntries ( ), drawableIds, selectedIndex), this);

        super.onPrepareDialogBuilder(builder);

    }

}
