/*
 * Lets the user pick one font in a single-choice dialog and saves its path under the preference
 * key. Each time the dialog is built, onPrepareDialogBuilder rebuilds two parallel lists,
 * fontTitles and fontValues: first the system default entry, then the app's bundled fonts, then
 * font files found on the device. FontAdapter receives this preference to draw the rows, and
 * onClick maps the tapped position back to fontValues, so both lists must keep the same length and
 * order.
 */
package de.quanolin.android.picturecalendar.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListAdapter;

import de.quanolin.android.picturecalendar.ColorIds;
import de.quanolin.android.picturecalendar.StringIds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FontPreference extends DialogPreference implements DialogInterface.OnClickListener {
  Context context;
  List<String> fontTitles;
  List<String> fontValues;
  
  int customFontColor;
  int systemFontColor;
  
  public FontPreference (Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    
    customFontColor = this.context.getResources().getColor(ColorIds.CustomFontsTextColor);
    systemFontColor = this.context.getResources().getColor(ColorIds.SystemFontsTextColor);
  }
  
  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    super.onPrepareDialogBuilder(builder);
    
    String[] fontPaths = new String[]{ "/system/fonts", "/system/font", "/data/fonts" };
    HashMap<String, String> pathMap = new HashMap<String, String>();
    
    FontNameResolver resolver = new FontNameResolver();
    for (String path : fontPaths) {
      File d = new File(path);
      if (!d.exists()) continue;
      File[] files = d.listFiles();
      if(files != null) {
        for (File f : files) {
          // Only files for which the resolver yields a name are listed, and the full path is the
          // map key, so each file appears once.
          String fontFamily = resolver.getFontName(f.getAbsolutePath());
          if(fontFamily != null) pathMap.put(f.getAbsolutePath(), fontFamily);
        }
      }
    }
    
    if(pathMap.isEmpty()) pathMap = null;
    
    fontValues = new ArrayList<String>();
    fontTitles = new ArrayList<String>();
    
    SharedPreferences prefs = getSharedPreferences();    
    // The stored value decides which row is checked; an empty default matches no asset or file
    // path, so row 0 stays selected.
    String currentValue = prefs.getString(getKey(), "");
    
    // number of fonts added after the system default entry
    int index = 0;
    // list position of the currently stored font, 0 = system default
    int selectedIndex = 0;
    
    fontTitles.add(context.getString(StringIds.prefsFontSystemFontName));
    // A null value stands for the system default and is what onClick stores when row 0 is tapped.
    fontValues.add(null);
    
    try {
      if (context != null) {
        String [] assetList = context.getAssets().list("fonts");
        for (String name : assetList) {
          fontTitles.add(name.substring(0, name.lastIndexOf(".")));
          fontValues.add("fonts/" + name);
          
          // Rows are shifted by one for the default entry: with assets a.ttf and b.ttf and stored
          // value fonts/b.ttf, b is met at index 1, so selectedIndex becomes 2.
          if(("fonts/" + name).equals(currentValue)) 
            selectedIndex = index + 1;
          
          index++;
        }
      }
    } catch (IOException e) {
      Log.e("FontPreference", "Exception getting Assets: " + e.getMessage());
    }
    
    if (pathMap != null) {      
      // HashMap gives no fixed order, so device fonts may appear in a different order each time
      // the dialog opens.
      Iterator<String> iterator = pathMap.keySet().iterator();
      while (iterator.hasNext()) {
        String val = iterator.next();
        if (val.equals(currentValue)) selectedIndex = index + 1;
        
        fontValues.add(val);
        fontTitles.add(pathMap.get(val));
        index++;
      }
    }

    ListAdapter adapter = new FontAdapter(this);
    builder.setSingleChoiceItems(adapter, selectedIndex, this);

    // Without a positive button, a tap both saves the choice and closes the dialog.
    builder.setPositiveButton(null, null);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if(which >= 0 && which < fontValues.size()) {
      String value = fontValues.get(which);

      SharedPreferences prefs = getSharedPreferences();
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(this.getKey(), value);      
      editor.commit();
      
      dialog.dismiss();
    }
  }
}
