/*
 * Preference whose dialog lists the bundled asset fonts and the fonts FontManager finds on the
 * system, each row drawn in its own typeface, and stores the chosen font's path under the
 * preference key. onPrepareDialogBuilder rebuilds two parallel name and path lists each time the
 * dialog opens, FontListAdapter draws rows from them, and onClick maps the clicked row back to a
 * path. Row 0 is the system default with a null path.
 */
package de.quanolin.android.picturecalendar.util.local;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendarlib.entity.Typefaces;
import de.quanolin.android.picturecalendarlib.util.FontManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Present a Preference dialog with all available fonts
 */
public class FontPreference extends DialogPreference implements DialogInterface.OnClickListener {

    private Context context;
    /**
     * Parallel to fontPaths: the same index names and locates one font, so both lists must grow
     * together.
     */
    private List<String> fontNames;
    private List<String> fontPaths;
    private int systemFontColor;
    private int customFontColor;

    public FontPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        customFontColor = this.context.getResources().getColor(R.color.CustomFontsTextColor);
        systemFontColor = this.context.getResources().getColor(R.color.SystemFontsTextColor);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // defIdx is the row preselected in the dialog; it stays 0, the system default row, when
        // nothing is stored yet or the stored path matches no font.
        int defIdx = 0;
        int i = 0;
        HashMap<String, String> systemFontList = FontManager.enumerateFonts();
        fontPaths = new ArrayList<String>();
        fontNames= new ArrayList<String>();

        SharedPreferences prefs = getSharedPreferences();
        String defVal = prefs.getString(getKey(), "");
        fontNames.add(context.getString(R.string.prefsFontSystemFontName));
        fontPaths.add(null);
        // i counts the rows added so far, so it is the index the next font will get.
        i+=1;
        /* Load fonts from assets. */
        try {
            if (null != context) {
                String[] fontList = context.getAssets().list("fonts");
                for (String fontName : fontList) {
                    // Shows the file name without its extension, e.g. Roboto-Light.ttf appears as
                    // Roboto-Light.
                    fontNames.add(fontName.substring(0, fontName.lastIndexOf(".")));
                    fontPaths.add("fonts/" + fontName);
                    // The stored value for an asset font is its asset path, so the prefix is added
                    // before comparing.
                    if (("fonts/" + fontName).equals(defVal)) {
                        defIdx = i;
                    }
                    i += 1;
                }
            }
        } catch (IOException e) {
            Log.e("FontPreference", "Exception getting Assets: " + e.getMessage());
        }
        /* Load Fonts from system. */
        for (String path : systemFontList.keySet()) {
            if (path.equals(defVal)) {
                defIdx = i;
            }
           fontPaths.add(path);
           fontNames.add(systemFontList.get(path));
           i++;
        }
        ListAdapter adapter = new FontListAdapter();
        // Row clicks go to onClick with the row position, which is also the index into fontPaths.
        builder.setSingleChoiceItems(adapter, defIdx, this);
        // No confirm button: a row click saves the choice and closes the dialog.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialog buttons report negative which values, so only real row positions are saved; the
        // default row stores a null path.
        if ((which >= 0) && (which < fontPaths.size())) {
            String fontPath = fontPaths.get(which);
            SharedPreferences.Editor ed = getSharedPreferences().edit();
            ed.putString(getKey(), fontPath);
            ed.apply();
            dialog.dismiss();
        }
    }

    public class FontListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fontNames.size();
        }

        @Override
        public Object getItem(int index) {
            return fontNames.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (null == v) {
                LayoutInflater inflater = (LayoutInflater) FontPreference.this.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.custom_list_item_rb, parent, false);
            }
            if (null != v) {
                CheckedTextView tv = (CheckedTextView) v.findViewById(R.id.text1);
                Typeface tf = null;
                int textColor = customFontColor;
                if (null != fontPaths.get(position)) {
                    // Asset paths begin with fonts and are loaded from the assets; anything else
                    // is read as a file path and gets the system color.
                    if (fontPaths.get(position).startsWith("fonts")) {
                        tf = Typefaces.get(context, fontPaths.get(position));
                    } else {
                        tf = Typeface.createFromFile(fontPaths.get(position));
                        textColor = systemFontColor;
                    }
                } else {
                    textColor = android.graphics.Color.BLACK;
                }
                tv.setTypeface(tf);
                tv.setTextColor(textColor);
                tv.setText(fontNames.get(position));
                tv.setCheckMarkDrawable(R.drawable.custom_radiobutton_selector_pink);
            }
            return v;
        }
    }
}
