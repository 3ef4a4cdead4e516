// Replacement for PostOffice (com.r0adkll.postoffice), which no registry serves: the look of a dialog.
package com.r0adkll.postoffice.model;

import android.app.AlertDialog;

public enum Design {
	MATERIAL_LIGHT(AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

	final int theme;

	Design(int theme) {
		this.theme = theme;
	}
}
