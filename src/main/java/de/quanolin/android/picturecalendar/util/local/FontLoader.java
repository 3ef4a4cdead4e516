/*
 * Loads a font from the app's assets and uses reflection to store it in one of Typeface's static
 * fields, so code that reads that default afterwards gets the asset font.
 */
package de.quanolin.android.picturecalendar.util.local;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class FontLoader {

	/** @param staticTypefaceFieldName the name of Typeface's static field, e.g. "SANS_SERIF" */
	public static void overrideFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		// Any exception, such as a missing asset or a field name Typeface lacks, is only logged.
		try {
			final Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
			final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			staticField.set(null, typeface);
		} catch (Exception e) {
			Log.e("FontLoader", "Font " + fontAssetName + " could not replace " + staticTypefaceFieldName + ": " + e.getMessage());
		}
	}
}
