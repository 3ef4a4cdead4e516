// Stand-in for Google Play services analytics (the Play services app is absent here): its trackers send nothing, so the app's opt-out is not kept.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(int configResId) {
		// The config resource is ignored.
		return new Tracker();
	}

	public void setAppOptOut(boolean optOut) {
	}
}
