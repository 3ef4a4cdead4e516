/*
 * Shows a single-choice font picker and saves the chosen font path under this preference's key.
 * The first row is always the system font with a null path, followed by font files from the app's
 * "fonts" asset folder, then FontCatalog's entries, with fontNames and fontPaths kept
 * index-aligned for the list adapter and for onClick.
 */
package de.quanolin.android.picturecalendarlib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

import de.quanolin.android.picturecalendarlib.ColorResources;
import de.quanolin.android.picturecalendarlib.StringResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FontPreference extends DialogPreference implements DialogInterface.OnClickListener{

	Context context;
	int systemFontColor;
	int customFontColor;
	
	List<String> fontNames;
	List<String> fontPaths;
	
	public FontPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.customFontColor = this.context.getResources().getColor(ColorResources.CustomFontsTextColor);
		this.systemFontColor = this.context.getResources().getColor(ColorResources.SystemFontsTextColor);
	}
	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onPrepareDialogBuilder(android.app.AlertDialog.Builder)
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		int selected = 0;
		HashMap<String, String> fonts=FontCatalog.getFonts();
		
		fontPaths = new ArrayList<String>();
		fontNames = new ArrayList<String>();
		
		// Used only to find which row starts out checked; an empty default matches no asset or
		// catalog path, leaving the system font row checked.
		String currentFontPath = this.getSharedPreferences().getString(this.getKey(), ""); 
		fontNames.add(context.getString(StringResources.prefsFontSystemFontName));
		// A null path marks the system font, and choosing it stores null under the key.
		fontPaths.add(null);

		// i counts rows added after the system font, so row i+1 is the one being added; a current
		// path of "fonts/b.ttf" as the second asset gives i=1 and selection 2.
		int i = 0;		
		try {
			 if (context!=null)
			 {
					String[] fontFiles = context.getAssets().list("fonts");
				    for (String fontfile : fontFiles) {
				    	fontNames.add(fontfile.substring(0, fontfile.lastIndexOf(".")));
						fontPaths.add("fonts/"+fontfile);
						if(("fonts/"+fontfile).equals(currentFontPath))
							selected = i+1;
						i++;
					}
			 }
		} catch (IOException e) {
			// On failure the asset fonts are left out, but the catalog fonts below are still
			// listed.
			Log.e("FontPreference", "Exception getting Assets: "+e.getMessage());
		}
		
		// Catalog fonts continue the same counter, so their row numbers follow the asset rows.
		for(String fontPath: fonts.keySet()) {
			if(fontPath.equals(currentFontPath))
				selected = i+1;
			fontPaths.add(fontPath);
			fontNames.add(fonts.get(fontPath));
			i++;
		}

		builder.setSingleChoiceItems(new FontListAdapter(this), selected, this);
		// There is no OK button; choosing a row saves the font and closes the dialog straight away
		// in onClick.
		builder.setPositiveButton(null, null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dialog button clicks arrive with negative which values, and this range check lets only
		// list rows change the saved font.
		if(which>=0 && which<fontPaths.size())
		{
			String newFontPath = fontPaths.get(which);
			SharedPreferences.Editor editor = this.getSharedPreferences().edit();
			editor.putString(this.getKey(), newFontPath);
			editor.commit();
			dialog.dismiss();
		}
	}
}
