// Stand-in for Google Play services Plus (the Play services app is absent here): the +1 button is a plain button.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("+1");
	}

	/**
	 * Ignores URL and request code.
	 */
	public void initialize(String url, int activityRequestCode) {
	}
}
