// Replacement for PostOffice (com.r0adkll.postoffice), which no registry serves: the own content of a dialog.
package com.r0adkll.postoffice.styles;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.r0adkll.postoffice.model.Design;

public interface Style {

	/** The view shown in the dialog below its message. */
	View getContentView();

	/** Called when the dialog is built, with its design and the theme's accent colour. */
	void applyDesign(Design design, int color);

	/** Called after a button's own listener. */
	void onButtonClicked(int which, DialogInterface dialog);

	void onDialogShow(Dialog dialog);
}
