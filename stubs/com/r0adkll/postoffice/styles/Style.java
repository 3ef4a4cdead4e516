// Replacement for PostOffice (com.r0adkll.postoffice), which no registry serves: the own content of a dialog.
package com.r0adkll.postoffice.styles;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.r0adkll.postoffice.model.Design;

public interface Style {

	View getContentView();

	void applyDesign(Design design, int color);

	/** Called after a button's own listener. */
	void onButtonClicked(int which, DialogInterface dialog);

	void onDialogShow(Dialog dialog);
}
