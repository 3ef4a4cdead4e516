/*
 * Shows a list preference whose rows carry an image next to each entry text. The constructor turns
 * a string array named in the layout attributes into drawable ids, one per entry, and
 * onPrepareDialogBuilder hands those ids to ImageAdapter together with the entries and the checked
 * row.
 */
package de.quanolin.android.picturecalendar.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import de.quanolin.android.picturecalendar.DrawableIds;
import de.quanolin.android.picturecalendar.StyleableIds;

public class ImageListPreference extends ListPreference {
  private int[] imageResIds = null;

  public ImageListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ImageListPreference);
    int id = a.getIndexCount() - 1;
    int source = a.getResourceId(id, -1);
    String[] images = context.getResources().getStringArray(source);

    imageResIds = new int[images.length];
    for (int i = 0; i < images.length; i++) {
      // Each path is cut to its file name without directory or extension, so
      // res/drawable/frame_red.png becomes frame_red, which is then looked up as a drawable in
      // this package.
      String name = images[i].substring(images[i].lastIndexOf('/') + 1, images[i].lastIndexOf('.'));
      imageResIds[i] = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    a.recycle();
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    SharedPreferences prefs = getSharedPreferences();
    // A missing value falls back to "1"; findIndexOfValue gives -1 when the value is not among the
    // entry values.
    String value = prefs.getString(this.getKey(), "1");
    int preSelectedIndex = findIndexOfValue(value);

    ListAdapter adapter = new ImageAdapter(this.getContext(),
        DrawableIds.image_list_item, getEntries(), imageResIds,
        preSelectedIndex);

    builder.setAdapter(adapter, this);

    super.onPrepareDialogBuilder(builder);
  }
}
