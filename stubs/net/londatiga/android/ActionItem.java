// Replacement for NewQuickAction3D (net.londatiga.android), which no registry serves: an item of a QuickAction popup.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
	final int actionId;
	final String title;
	final Drawable icon;
	boolean sticky;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	/** A sticky item leaves the popup open when it is clicked. */
	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}
}
