/*
 * Loads asset typefaces once per path and caches them in a static table that stays locked during
 * lookup and insert. A failed load logs the error, returns null and caches nothing, so later calls
 * retry.
 */
package de.quanolin.android.picturecalendarlib.entity;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces {
	
	private static final String TAG = "Typefaces";

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>(); 

	public static Typeface get(Context c, String assetPath) { 
		synchronized (cache) { 
			if (!cache.containsKey(assetPath)) { 
				try { 
					Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath); 
					cache.put(assetPath, t); 
				} catch (Exception e) { 
					Log.e(TAG, "Could not get typeface '" + assetPath + "' because " + e.getMessage());
					return null; 
				} 
			}
			return cache.get(assetPath); 
		} 
	} 

}
